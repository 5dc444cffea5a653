/*
 * Builds MakeCloudConnectionService directly, with a base URL, a proxy-aware request factory and a
 * mocked AgentEventPublisher, and binds MockRestServiceServer to its restTemplate. The single test
 * runs twice. Each run sets an access token, expects one tasks request carrying that token,
 * answers it with 401, and checks that the service raises its token-requesting flag and publishes
 * one token request event. Through exchangeWithRetries the 401 surfaces as RetryableException;
 * through exchange it stays HttpClientErrorException.Unauthorized.
 */
package cloud.belvitro.automation.agent.common.service.make;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withUnauthorizedRequest;

import cloud.belvitro.automation.agent.common.exception.RetryableException;
import cloud.belvitro.automation.agent.config.MakeConfiguration;
import cloud.belvitro.automation.agent.connect.event.AgentEventPublisher;
import cloud.belvitro.automation.agent.httpproxy.config.ExternalHttpProxyConfiguration;
import cloud.belvitro.automation.agent.httpproxy.service.ExternalProxyHttpRequestFactory;
import cloud.belvitro.commons.vault.VaultConfiguration;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.HttpClientErrorException;

class MakeCloudConnectionServiceTest {

    /**
     * The configured base URL followed by the prefix the service puts before every path passed to
     * exchange.
     */
    private static final String BASE = "http://broker/process-automation-broker/api/v3";

    /**
     * A mock lets the test check that the event is published without any listener being present.
     */
    private final AgentEventPublisher eventPublisher = mock(AgentEventPublisher.class);
    private final MakeCloudConnectionService service;
    private final MockRestServiceServer server;

    MakeCloudConnectionServiceTest() {
        MakeConfiguration configuration = new MakeConfiguration(new VaultConfiguration());
        configuration.setBaseUrl("http://broker");
        service = new MakeCloudConnectionService(
            new ExternalProxyHttpRequestFactory(new ExternalHttpProxyConfiguration(new VaultConfiguration())), configuration, eventPublisher);
        // Binding replaces the request factory on this restTemplate, so requests go to the mock
        // server and never to the network.
        server = MockRestServiceServer.bindTo(service.restTemplate).build();
    }

    @ParameterizedTest(name = "retried: {0}")
    @ValueSource(booleans = {false, true})
    void a401RaisesTheTokenFlagAndAsksForANewTokenThenFailsOrIsRetried(boolean retried) {
        // The token is sent as "Bearer old" in the x-opa-auth header.
        service.setAccessToken("old");
        server.expect(requestTo(BASE + "/agents/me/tasks")).andExpect(header("x-opa-auth", "Bearer old"))
            .andRespond(withUnauthorizedRequest());

        // Only one request is expected. When retried, exchangeWithRetries throws first and
        // exchange never runs; otherwise exchange makes the only request.
        assertThatThrownBy(() -> {
            if (retried) {
                service.exchangeWithRetries("/agents/me/tasks", HttpMethod.POST, null, new ParameterizedTypeReference<Void>() { });
            }
            service.exchange("/agents/me/tasks", HttpMethod.POST, null);
        }).isInstanceOf(retried ? RetryableException.class : HttpClientErrorException.Unauthorized.class);
        assertThat(service.getIsRequestingToken()).isTrue();
        // verify uses times(1) by default, so the event must have been published exactly once for
        // the single 401.
        verify(eventPublisher).publishTokenRequestEvent();
    }
}
