/*
 * Defines the broker client contract: a typed exchange that returns the response body, a retrying
 * variant, and a shortcut for calls that ignore the body.
 */
package cloud.belvitro.automation.agent.common.service;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.retry.annotation.Retryable;

public abstract class CloudConnectionService {

    /**
     * Passes a Void type so that any response body is discarded.
     */
    public void exchange(String path, HttpMethod httpMethod, Object body) {
        exchange(path, httpMethod, body, new ParameterizedTypeReference<Void>() {});
    }

    public abstract <T> T exchange(String path, HttpMethod httpMethod, Object body, ParameterizedTypeReference<T> returnType);

    @Retryable
    public abstract <T> T exchangeWithRetries(String path, HttpMethod httpMethod, Object body, ParameterizedTypeReference<T> returnType);
}
