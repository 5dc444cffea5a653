package cloud.belvitro.agent.common.connector;

import javax.validation.Valid;

import org.springframework.validation.annotation.Validated;

/**
 * Base of every connector bean. Being @Validated, the beans are proxied by Spring's method
 * validation, which checks the request's constraints before execute runs and throws a
 * ConstraintViolationException when one fails.
 *
 * @param <T> the request type a task body is converted to
 */
@Validated
public abstract class ConnectorBase<T> {

    public Object apply(@Valid T request) {
        return execute(request);
    }

    protected abstract Object execute(T request);
}
