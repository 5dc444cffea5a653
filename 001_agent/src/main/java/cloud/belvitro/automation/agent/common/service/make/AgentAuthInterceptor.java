/*
 * Adds Make authentication headers to each request sent through the connection service's
 * RestTemplate, and holds requests back while a token refresh is running. It shares the
 * isRequestingToken flag and the access token held by MakeCloudConnectionService, which installs
 * this interceptor on its own template.
 */
package cloud.belvitro.automation.agent.common.service.make;

import cloud.belvitro.automation.agent.config.MakeConfiguration;
import cloud.belvitro.automation.agent.connect.utils.AgentConnectionUtils;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class AgentAuthInterceptor implements ClientHttpRequestInterceptor {

    private static final Logger log = LoggerFactory.getLogger(AgentAuthInterceptor.class);

    private final MakeCloudConnectionService cloudConnectionService;
    private final MakeConfiguration makeConfiguration;

    public AgentAuthInterceptor(final MakeCloudConnectionService cloudConnectionService, final MakeConfiguration makeConfiguration) {
        this.cloudConnectionService = cloudConnectionService;
        this.makeConfiguration = makeConfiguration;
    }

    @Override
    public ClientHttpResponse intercept(final HttpRequest request, final byte[] body, final ClientHttpRequestExecution execution) throws IOException {
        // The token request itself is exempt; otherwise it would wait on the very flag its refresh
        // is meant to resolve.
        if (this.cloudConnectionService.getIsRequestingToken().get() && !AgentConnectionUtils.isRequestATokenRequest(request)) {
            log.debug("Delaying request {} because another thread is making the request for a new token", request.getURI());
            waitForToken();
        }

        final HttpHeaders headers = request.getHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The organization id goes on every request, including token and connection requests.
        headers.set("x-belvitro-team-id", this.makeConfiguration.getOrganizationId());

        final String accessToken = this.cloudConnectionService.getAccessToken();
        // Connection requests may go out with no token, while any other request fails here before
        // it is sent.
        if (accessToken == null && !AgentConnectionUtils.isRequestAConnectionRequest(request)) {
            throw new RuntimeException("No token has provided for this request: " + request.getMethod() + " " + request.getURI());
        }
        if (accessToken != null) {
            headers.set("x-opa-auth", "Bearer " + accessToken);
        }
        return execution.execute(request, body);
    }

    public void waitForToken() {
        try {
            // Polls once a second with no time limit, so requests stay blocked for as long as the
            // flag remains set.
            while (this.cloudConnectionService.getIsRequestingToken().get()) {
                log.debug("New token is still being requested");
                Thread.sleep(1000);
            }
        } catch (final InterruptedException e) {
            log.error("New token wait state interrupted. {}", e.getMessage());
            log.debug("Details", e);
            // Restores the interrupt status and returns, letting the caller send its request with
            // whatever token is current.
            Thread.currentThread().interrupt();
        }
    }
}
