/*
 * Sends JSON requests to a team's process automation broker, authenticated by an app key, and the
 * service exists only when that key property is set. One RestTemplate built over the proxy-aware
 * factory carries an interceptor that adds the JSON content type and the AppKey header. Both
 * exchange methods build the URL with getCloudBelvitroUrl and return only the body. The retrying
 * one turns timeouts and 409 conflicts into RetryableException, so Spring Retry repeats them along
 * with 5xx errors.
 */
package cloud.belvitro.automation.agent.common.service.belvitro;

import cloud.belvitro.automation.agent.common.exception.RetryableException;
import cloud.belvitro.automation.agent.common.service.CloudConnectionService;
import cloud.belvitro.automation.agent.config.BelvitroTeamConfiguration;
import cloud.belvitro.automation.agent.httpproxy.service.ExternalProxyHttpRequestFactory;

import com.google.common.annotations.VisibleForTesting;

import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@Service
@ConditionalOnProperty(prefix = "belvitro.authentication", name = "app-key")
public class BelvitroCloudConnectionService extends CloudConnectionService {

    private static final Logger log = LoggerFactory.getLogger(BelvitroCloudConnectionService.class);

    @VisibleForTesting
    protected static final String BROKER_BASE_URL = "/process-automation-broker/api/v2";
    private static final long DELAY_IN_MILLIS = 60000;

    private final BelvitroTeamConfiguration belvitroTeamConfiguration;

    @VisibleForTesting
    protected RestTemplate restTemplate;

    public BelvitroCloudConnectionService(final ExternalProxyHttpRequestFactory externalProxyHttpRequestFactory,
                                         final BelvitroTeamConfiguration belvitroTeamConfiguration) {
        this.belvitroTeamConfiguration = belvitroTeamConfiguration;
        this.restTemplate = new RestTemplate(externalProxyHttpRequestFactory);
        // Removing the XML converter leaves JSON conversion for request and response bodies, which
        // matches the content type the interceptor forces.
        this.restTemplate.getMessageConverters().removeIf(MappingJackson2XmlHttpMessageConverter.class::isInstance);
        this.restTemplate.getInterceptors().add((request, body, execution) -> {
            request.getHeaders().setContentType(MediaType.APPLICATION_JSON);
            // The header value is the literal prefix AppKey, a space, then the configured key,
            // which is read again on each request.
            request.getHeaders().set("Authorization", String.format("AppKey %s", belvitroTeamConfiguration.getAppKey()));
            return execution.execute(request, body);
        });
    }

    @Override
    public <T> T exchange(String path, HttpMethod httpMethod, Object body, ParameterizedTypeReference<T> returnType) {
        // There is no retry and no exception mapping here, so any RestTemplate error reaches the
        // caller unchanged.
        return this.restTemplate
            .exchange(getCloudBelvitroUrl(path), httpMethod, new HttpEntity<>(body), returnType)
            .getBody();
    }

    /**
     * maxAttempts counts the first call, so there are at most nine waits. With random backoff each
     * wait falls between the current delay and twice that delay: the first is 60 to 120 seconds,
     * and the delay doubles up to 9,000,000 ms.
     */
    @Override
    @Retryable(value = {HttpServerErrorException.class, RetryableException.class},
               maxAttempts = 10,
               backoff = @Backoff(delay = DELAY_IN_MILLIS, maxDelay = 9000000, multiplier = 2, random = true))
    public <T> T exchangeWithRetries(String path, HttpMethod httpMethod, Object body, ParameterizedTypeReference<T> returnType) {
        try {
            return this.restTemplate
                .exchange(getCloudBelvitroUrl(path), httpMethod, new HttpEntity<>(body), returnType)
                .getBody();
        } catch (Exception e) {
            log.warn("Request failed: {} '{}' - {}", httpMethod.name(), path, e.getMessage());
            log.debug("Details: ", e);
            // Timeouts and conflicts are worth another attempt
            if (e.getCause() instanceof ConnectTimeoutException
                || (e instanceof HttpStatusCodeException && ((HttpStatusCodeException) e).getStatusCode().equals(HttpStatus.CONFLICT))
                || (e.getCause() instanceof SocketTimeoutException && e.getMessage().contains("Read timed out"))) {
                // The new exception has no cause, so the original failure is visible only in the
                // log lines above.
                throw new RetryableException();
            }
            // Other failures propagate: a HttpServerErrorException is still retried by the
            // annotation, while other 4xx errors fail at once.
            throw e;
        }
    }

    private String getCloudBelvitroUrl(String path) {
        // Nothing inserts a separator between the team URL, the broker path and the path, so the
        // caller's path carries its own leading slash; for example, /jobs gives the team URL
        // followed by /process-automation-broker/api/v2/jobs.
        if (path == null) {
            throw new IllegalArgumentException("Path of the request cannot be null");
        }

        return String.format("%s%s%s", belvitroTeamConfiguration.getTeamUrl(), BROKER_BASE_URL, path);
    }
}
