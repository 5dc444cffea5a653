/*
 * Runs a task request on the connector it names. execute checks that the connector is configured
 * and enabled, fetches the connector bean, resolves secret references in the request body in
 * place, and then submits the call to a cached thread pool, returning its Future. The body is
 * converted on the worker thread into the connector's own request class, found by reflection on
 * the connector's class hierarchy. Configuration, bean and secret errors are thrown from execute
 * itself, while conversion and connector errors surface only through the Future.
 */
package cloud.belvitro.automation.agent.common.connector.service;

import cloud.belvitro.agent.common.connector.ConnectorBase;
import cloud.belvitro.automation.agency.client.task.model.request.TaskRequest;
import cloud.belvitro.automation.agent.common.connector.domain.Connector;
import cloud.belvitro.automation.agent.common.connector.exception.ConnectorInvalidImplementationException;
import cloud.belvitro.automation.agent.common.connector.exception.ConnectorNotSupportedException;
import cloud.belvitro.automation.agent.common.secretProvider.service.SecretProviderService;
import cloud.belvitro.automation.agent.config.ConnectorConfigurations;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class ConnectorService {

    private static final Logger log = LoggerFactory.getLogger(ConnectorService.class);

    private final SecretProviderService secretProviderService;

    private final ConnectorConfigurations connectorConfigurations;

    private final ApplicationContext applicationContext;

    private final ObjectMapper agentObjectMapper;

    /**
     * A cached pool reuses idle threads and otherwise creates a new thread for each concurrently
     * submitted task.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public ConnectorService(SecretProviderService secretProviderService, ConnectorConfigurations connectorConfigurations, ApplicationContext applicationContext, ObjectMapper agentObjectMapper) {
        this.secretProviderService = secretProviderService;
        this.connectorConfigurations = connectorConfigurations;
        this.applicationContext = applicationContext;
        this.agentObjectMapper = agentObjectMapper;
    }

    public Future<Object> execute(TaskRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("Request cannot be null");
        }
        // The connector type string serves both as the key into the configured connectors map and
        // as the bean name looked up below.
        Connector connectorConfig = connectorConfigurations.getConnectors().get(request.getConnectorType());
        if (connectorConfig == null || !connectorConfig.isEnabled()) {
            throw new ConnectorNotSupportedException(String.format("Connector of type %s is not enabled on application.yml.", request.getConnectorType()));
        }
        try {
            ConnectorBase connector = applicationContext.getBean(request.getConnectorType(), ConnectorBase.class);
            // Secrets are resolved before submission and change the body map in place, so the
            // conversion in the task sees resolved values; provider errors are thrown here,
            // synchronously.
            secretProviderService.execute(request.getBody(), connectorConfig.getSecretProviders());
            // Conversion runs inside the task, so a body that does not fit the request class fails
            // the returned Future instead of throwing from execute.
            return executor.submit(() -> connector.apply(buildConvertedRequest(request.getBody(), connector)));
        } catch (NoSuchBeanDefinitionException e) {
            throw new ConnectorNotSupportedException(String.format("Connector library of type %s is missing on the agent",
                    request.getConnectorType()));
        } catch (BeansException be) {
            log.error("Something went wrong with the connector. Message: {}", be.getMessage());
            log.debug("Bean Exception details", be);
            throw new ConnectorInvalidImplementationException("Connector is in invalid state");
        }
    }

    @VisibleForTesting
    protected Object buildConvertedRequest(Object req, ConnectorBase connector) {
        if (req == null) {
            throw new IllegalArgumentException("Request body cannot be null");
        }
        if (connector == null) {
            throw new IllegalArgumentException("Connector cannot be null");
        }
        return agentObjectMapper.convertValue(req, getConnectorRequestClass(connector));
    }

    @VisibleForTesting
    protected Class getConnectorRequestClass(ConnectorBase connector) {
        if (connector == null) {
            throw new IllegalArgumentException("Connector cannot be null");
        }
        // The request type is the first type argument of the superclass of the connector's superclass
        Type superclass = connector.getClass().getGenericSuperclass();
        // Requires the connector's class to extend a plain class that itself extends a
        // parameterized type: for class A extends B and class B extends C<Req, ...>, this yields
        // Req. A directly parameterized superclass fails the cast to Class with a
        // ClassCastException.
        Type connectorBase = ((Class) superclass).getGenericSuperclass();
        Type genericType = ((ParameterizedType) connectorBase).getActualTypeArguments()[0];
        // A type argument that is itself parameterized is not a Class, so this cast would throw.
        return (Class) genericType;
    }
}
