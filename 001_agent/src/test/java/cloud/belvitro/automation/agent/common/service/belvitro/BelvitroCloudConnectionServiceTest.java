/*
 * Builds a plain annotation context from RetryingService, which enables Spring Retry, swaps the
 * back-off Sleeper for one that returns at once, and constructs BelvitroCloudConnectionService
 * with an app key, team domain and environment. The test binds MockRestServiceServer to the
 * restTemplate of the object behind the retry proxy and queues four responses for the agents URL.
 * It then calls exchangeWithRetries twice. The first call goes through 409 and 500 to a success;
 * the second gets 401 and throws without another attempt.
 */
package cloud.belvitro.automation.agent.common.service.belvitro;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withServerError;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import cloud.belvitro.automation.agency.client.agent.model.Agent;
import cloud.belvitro.automation.agent.config.BelvitroTeamConfiguration;
import cloud.belvitro.automation.agent.httpproxy.config.ExternalHttpProxyConfiguration;
import cloud.belvitro.automation.agent.httpproxy.service.ExternalProxyHttpRequestFactory;
import cloud.belvitro.commons.vault.VaultConfiguration;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.retry.backoff.Sleeper;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.HttpClientErrorException;

class BelvitroCloudConnectionServiceTest {

    /**
     * Team domain "team" and environment "test" from the configuration form the host. The api v2
     * prefix comes before the "/agents" path passed to exchangeWithRetries.
     */
    private static final String URL = "https://team.test.belvitro.cloud/process-automation-broker/api/v2/agents";

    /** The service behind its retry proxy, with the back-off waits skipped (no @Configuration: kept out of scans). */
    @EnableRetry
    static class RetryingService {

        @Bean
        Sleeper noWait() {
            // Spring Retry's configuration picks up a Sleeper bean for its back-off, so the
            // retried attempts here take no time.
            return backOffPeriod -> { };
        }

        @Bean
        BelvitroCloudConnectionService service() {
            BelvitroTeamConfiguration team = new BelvitroTeamConfiguration();
            team.setAppKey("key-1");
            team.setTeamDomain("team");
            team.setEnv("test");
            return new BelvitroCloudConnectionService(
                new ExternalProxyHttpRequestFactory(new ExternalHttpProxyConfiguration(new VaultConfiguration())), team);
        }
    }

    @Test
    void retriesConflictsAndServerErrorsButPassesOtherClientErrorsOnAtOnce() {
        // try-with-resources closes the context, and with it the retry infrastructure, once the
        // test ends.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(RetryingService.class)) {
            BelvitroCloudConnectionService service = context.getBean(BelvitroCloudConnectionService.class);
            // getBean returns the retry proxy. AopTestUtils unwraps it to the target, whose
            // restTemplate the proxy's calls go through in the end, so the mock server must be
            // bound there.
            BelvitroCloudConnectionService target = AopTestUtils.getTargetObject(service);
            MockRestServiceServer server = MockRestServiceServer.bindTo(target.restTemplate).build();
            // Expectations are matched in the order declared. Only the first also checks that the
            // Authorization header is "AppKey key-1", built from setAppKey.
            server.expect(requestTo(URL)).andExpect(header("Authorization", "AppKey key-1")).andRespond(withStatus(HttpStatus.CONFLICT));
            server.expect(requestTo(URL)).andRespond(withServerError());
            server.expect(requestTo(URL)).andRespond(withSuccess("{\"id\":\"agent-1\"}", MediaType.APPLICATION_JSON));
            server.expect(requestTo(URL)).andRespond(withStatus(HttpStatus.UNAUTHORIZED));

            // This one call uses up three expectations: 409 and 500 are each retried, and the
            // third attempt returns agent-1.
            assertThat(register(service).getId()).isEqualTo("agent-1");
            // The 401 reaches the caller at once. A retry would find no fourth expectation left,
            // and MockRestServiceServer would fail with an AssertionError instead of Unauthorized.
            assertThatThrownBy(() -> register(service)).isInstanceOf(HttpClientErrorException.Unauthorized.class);
            // verify confirms that all four queued requests were actually sent.
            server.verify();
        }
    }

    private static Agent register(BelvitroCloudConnectionService service) {
        // The anonymous subclass keeps the generic type, so the response body is decoded as an
        // Agent.
        return service.exchangeWithRetries("/agents", HttpMethod.POST, new Agent(), new ParameterizedTypeReference<Agent>() { });
    }
}
