package cloud.belvitro.http;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cloud.belvitro.agent.common.connector.ConnectorBase;
import cloud.belvitro.agent.common.httpproxy.config.HttpProxyConfigurationBase;
import cloud.belvitro.commons.vault.VaultConfiguration;
import cloud.belvitro.http.model.HttpDomainWhitelistingConfig;
import cloud.belvitro.http.model.HttpRequest;
import cloud.belvitro.http.validation.URLValidator;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintViolationException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.http.ResponseEntity;

@SpringBootTest(properties = {"connectors.http.enabled=true", "connectors.http.whitelisted-domains=http://localhost"})
class HttpConnectorTest {

    @SpringBootApplication
    static class TestApplication {

        // The agent's proxy settings bean; no proxy here.
        @Bean
        HttpProxyConfigurationBase httpProxyConfiguration(VaultConfiguration vaultConfiguration) {
            // An anonymous subclass built from the context's vault configuration, which the base
            // constructor requires.
            return new HttpProxyConfigurationBase(vaultConfiguration) {
                @Override
                public String getProxyConfigPath() {
                    return "";
                }
            };
        }
    }

    // Static because @BeforeAll and @AfterAll are static; every test shares this one server.
    private static HttpServer server;

    @Autowired
    private ApplicationContext context;

    // Answers with the status given as "status" query parameter and echoes what it received.
    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the OS pick a free port, and url() reads that port back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // String.join turns a missing header into the word null and an empty body into an
            // empty last part, hence "GET status=404 null " with its trailing space.
            byte[] body = String.join(" ", exchange.getRequestMethod(), query, exchange.getRequestHeaders().getFirst("X-Test"),
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            // For the query status=404, substring(7) skips the seven characters of "status=" and
            // gives 404; any other query is answered with 200.
            int status = query != null && query.startsWith("status=") ? Integer.parseInt(query.substring(7)) : 200;
            // The content length is known up front because the whole body is built before the
            // headers are sent.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private ResponseEntity<?> send(Map<String, Object> taskBody) {
        // Goes through the Spring bean, which is where the rejection test sees the
        // ConstraintViolationException.
        ConnectorBase connector = context.getBean("http", ConnectorBase.class);
        return (ResponseEntity<?>) connector.apply(new ObjectMapper().convertValue(taskBody, HttpRequest.class));
    }

    private static String url(String host) {
        return "http://" + host + ":" + server.getAddress().getPort() + "/echo";
    }

    @Test
    void sendsMethodQueryParamsHeadersAndBody() {
        // The two q values are sent as two parameters in list order, which the server sees as
        // q=1&q=2.
        ResponseEntity<?> response = send(Map.of("url", url("localhost"), "method", "POST",
            "queryParams", Map.of("q", List.of("1", "2")),
            "headers", Map.of("X-Test", List.of("yes"), "Content-Type", List.of("text/plain")),
            "body", "hello"));

        assertThat(response.getStatusCodeValue()).isEqualTo(200);
        assertThat(response.getBody()).isEqualTo("POST q=1&q=2 yes hello");
    }

    @Test
    void passesAnErrorStatusThroughWithItsBody() {
        ResponseEntity<?> response = send(Map.of("url", url("localhost"), "method", "GET",
            "queryParams", Map.of("status", List.of("404"))));

        // An error status comes back as the response status together with its body, not as an
        // exception.
        assertThat(response.getStatusCodeValue()).isEqualTo(404);
        assertThat(response.getBody()).isEqualTo("GET status=404 null ");
    }

    @Test
    void rejectsAUrlOutsideTheWhitelistWithTheConstraintMessage() {
        assertThatThrownBy(() -> send(Map.of("url", url("127.0.0.1"), "method", "GET")))
            .isInstanceOf(ConstraintViolationException.class)
            .hasMessageContaining("url: The URL is malformed or its domain is not whitelisted");
    }

    // Columns: space-separated whitelist ('' for none), URL, expected validity. With no whitelist
    // any http or https host passes, but other schemes and non-URLs fail. An entry admits its host
    // whatever the scheme, port or path, but it does not admit the parent domain. An entry without
    // a scheme admits nothing.
    @ParameterizedTest
    @CsvSource({
        "'', http://any.example.org/x, true",
        "'', not-a-url, false",
        "'', ftp://any.example.org/x, false",
        "https://api.example.org:8443/v1, http://api.example.org/other, true",
        "https://api.example.org, http://example.org/, false",
        // a malformed entry: only the valid entries admit
        "api.example.org, http://api.example.org/, false",
        "api.example.org https://api.example.org, https://api.example.org/, true",
    })
    void domainWhitelist(String whitelist, String url, boolean valid) {
        HttpDomainWhitelistingConfig config = new HttpDomainWhitelistingConfig();
        config.setWhitelistedDomains(whitelist.isEmpty() ? List.of() : Arrays.asList(whitelist.split(" ")));

        // The validator is built by hand with its whitelist, and here a null validation context is
        // enough for isValid.
        assertThat(new URLValidator(config).isValid(url, null)).isEqualTo(valid);
    }
}
