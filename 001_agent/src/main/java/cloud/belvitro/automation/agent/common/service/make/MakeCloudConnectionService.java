/*
 * Connects the agent to the v3 broker API, and is created only when a client id and secret are
 * configured. It keeps the access token that AgentAuthInterceptor attaches to each request. Calls
 * go through one RestTemplate whose interceptor reads the token and the isRequestingToken flag
 * back from this service. A 401 on either exchange method sets the flag and publishes one token
 * request event. The new token arrives through setAccessToken, and this class itself never clears
 * the flag. exchangeForTokenWithRetries retries quickly and returns the raw string body.
 */
package cloud.belvitro.automation.agent.common.service.make;

import cloud.belvitro.automation.agent.common.exception.RetryableException;
import cloud.belvitro.automation.agent.common.service.CloudConnectionService;
import cloud.belvitro.automation.agent.config.MakeConfiguration;
import cloud.belvitro.automation.agent.connect.event.AgentEventPublisher;
import cloud.belvitro.automation.agent.httpproxy.service.ExternalProxyHttpRequestFactory;

import com.google.common.annotations.VisibleForTesting;

import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@Service
@ConditionalOnProperty(prefix = "make.authentication", name = {"client-id", "client-secret"})
public class MakeCloudConnectionService extends CloudConnectionService {

    private static final Logger log = LoggerFactory.getLogger(MakeCloudConnectionService.class);

    // Set by requestNewToken and read by AgentAuthInterceptor, which holds back requests while a
    // refresh runs.
    private final AtomicBoolean isRequestingToken = new AtomicBoolean();

    // Null until setAccessToken is called; until then only connection requests get past the
    // interceptor.
    private String accessToken;

    @VisibleForTesting
    protected static final String BROKER_BASE_URL = "/process-automation-broker/api/v3";
    private static final long LONG_DELAY_IN_MILLIS = 60000;
    // There are a fixed 500 ms between token attempts, so ten attempts add at most about 4.5
    // seconds of waiting on top of the request time.
    private static final long SHORT_DELAY_IN_MILLIS = 500;

    private final MakeConfiguration makeConfiguration;
    private final AgentEventPublisher eventPublisher;

    @VisibleForTesting
    protected RestTemplate restTemplate;

    public MakeCloudConnectionService(final ExternalProxyHttpRequestFactory externalProxyHttpRequestFactory,
                                      final MakeConfiguration makeConfiguration,
                                      final AgentEventPublisher eventPublisher) {
        this.makeConfiguration = makeConfiguration;
        this.restTemplate = new RestTemplate(externalProxyHttpRequestFactory);
        this.eventPublisher = eventPublisher;
        this.restTemplate.getMessageConverters().removeIf(MappingJackson2XmlHttpMessageConverter.class::isInstance);
        // Passing this lets the interceptor read the token and the flag that this service updates.
        this.restTemplate.getInterceptors().add(new AgentAuthInterceptor(this, makeConfiguration));
    }

    @Override
    public <T> T exchange(final String path, final HttpMethod httpMethod, final Object body, final ParameterizedTypeReference<T> returnType) {
        try {
            return this.restTemplate
                .exchange(getUrl(path), httpMethod, new HttpEntity<>(body), returnType)
                .getBody();
        } catch (HttpClientErrorException.Unauthorized e) {
            requestNewToken();
            // The 401 is still rethrown, so the caller fails now even though a refresh has been
            // started.
            throw e;
        }
    }

    @Override
    @Retryable(value = {HttpServerErrorException.class, RetryableException.class},
               maxAttempts = 10,
               backoff = @Backoff(delay = LONG_DELAY_IN_MILLIS, maxDelay = 9000000, multiplier = 2, random = true))
    public <T> T exchangeWithRetries(final String path, final HttpMethod httpMethod, final Object body, final ParameterizedTypeReference<T> returnType) {
        try {
            return this.restTemplate
                .exchange(getUrl(path), httpMethod, new HttpEntity<>(body), returnType)
                .getBody();
        } catch (HttpClientErrorException.Unauthorized e) {
            requestNewToken();
            // Converting the 401 makes Spring Retry repeat the call after the backoff, and by then
            // the interceptor waits for the refresh if the flag is still set.
            throw new RetryableException();
        } catch (Exception e) {
            log.warn("Request failed: {} '{}' - {}", httpMethod.name(), path, e.getMessage());
            log.debug("Details: ", e);
            // Timeouts and conflicts are worth another attempt
            if (e.getCause() instanceof ConnectTimeoutException
                || (e instanceof HttpStatusCodeException && ((HttpStatusCodeException) e).getStatusCode().equals(HttpStatus.CONFLICT))
                || (e.getCause() instanceof SocketTimeoutException && e.getMessage().contains("Read timed out"))) {
                throw new RetryableException();
            }
            throw e;
        }
    }

    // Unlike exchangeWithRetries, this method converts neither 409 conflicts nor 401s, so only 5xx
    // errors and timeouts are retried.
    @Retryable(value = {HttpServerErrorException.class, RetryableException.class},
               maxAttempts = 10,
               backoff = @Backoff(delay = SHORT_DELAY_IN_MILLIS))
    public String exchangeForTokenWithRetries(final String path, final HttpMethod httpMethod, final Object body) {
        try {
            return this.restTemplate
                .exchange(getUrl(path), httpMethod, new HttpEntity<>(body), new ParameterizedTypeReference<String>() {})
                .getBody();
        } catch (Exception e) {
            // Logs the full URL, where the other methods log only the path.
            log.warn("Request failed: {} '{}' - {}", httpMethod.name(), getUrl(path), e.getMessage());
            log.debug("Details: ", e);
            if (e.getCause() instanceof ConnectTimeoutException
                || (e.getCause() instanceof SocketTimeoutException && e.getMessage().contains("Read timed out"))) {
                throw new RetryableException();
            }
            throw e;
        }
    }

    private void requestNewToken() {
        // compareAndSet lets only the first of several concurrent 401s publish the event; later
        // ones see the flag already true and do nothing.
        if (this.isRequestingToken.compareAndSet(false, true)) {
            log.debug("Token has expired");
            this.eventPublisher.publishTokenRequestEvent();
        }
    }

    private String getUrl(final String path) {
        if (path == null) {
            throw new IllegalArgumentException("Path of the request cannot be null");
        }

        // A non-blank configured base URL wins; a null, empty or whitespace value falls back to
        // the generated one.
        if (StringUtils.isNotBlank(this.makeConfiguration.getBaseUrl())) {
            return String.format("%s%s%s", this.makeConfiguration.getBaseUrl(), BROKER_BASE_URL, path);
        }
        return String.format("%s%s%s", this.makeConfiguration.generateBaseUrl(), BROKER_BASE_URL, path);
    }

    // Returns the live shared flag rather than a copy, so callers observe and change the same
    // state.
    public AtomicBoolean getIsRequestingToken() {
        return isRequestingToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    // Stores the token used by later requests; the interceptor reads it when each request is sent.
    public void setAccessToken(final String accessToken) {
        this.accessToken = accessToken;
    }
}
