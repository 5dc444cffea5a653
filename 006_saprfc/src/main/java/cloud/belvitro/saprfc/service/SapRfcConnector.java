/*
 * Exposes SAP RFC calls as the "sap-rfc" connector, which is created only when
 * connectors.sap-rfc.enabled is true. The constructor loads JCo and builds the execution service
 * only if the loader reports no errors. execute checks the loader again on every request and
 * passes the request to the service. Any exception or loader error becomes an
 * RfcExecutionErrorResponse.
 */
package cloud.belvitro.saprfc.service;

import cloud.belvitro.agent.common.connector.ConnectorBase;
import cloud.belvitro.agent.common.loader.AgentLoaderProperties;
import cloud.belvitro.saprfc.domain.SapRfcRequest;
import cloud.belvitro.saprfc.domain.error.RfcExecutionErrorResponse;
import cloud.belvitro.saprfc.model.rfc.execution.error.RfcExecutionErrorKey;
import cloud.belvitro.saprfc.system.JCoLoader;
import cloud.belvitro.saprfc.system.JCoNativeLibraryLoader;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

@Service("sap-rfc")
@ConditionalOnProperty(prefix = "connectors.sap-rfc", name = "enabled", havingValue = "true")
public class SapRfcConnector extends ConnectorBase<SapRfcRequest> {

    private static final Logger log = LoggerFactory.getLogger(SapRfcConnector.class);

    @VisibleForTesting
    protected JCoLoader jCoLoader;

    @VisibleForTesting
    protected SapRfcExecutionService executionService;

    public SapRfcConnector(final AgentLoaderProperties loaderProperties,
                           final JCoNativeLibraryLoader jCoNativeLibraryLoader,
                           final ObjectMapper agentObjectMapper) {
        jCoLoader = new JCoLoader(loaderProperties, jCoNativeLibraryLoader);
        // When the loader reports errors, executionService stays null; execute relies on a loader
        // check before touching it.
        if (!jCoLoader.hasErrors(false)) {
            executionService = new SapRfcExecutionService(jCoLoader, agentObjectMapper);
        }
    }

    @Override
    protected Object execute(final SapRfcRequest request) {
        if (!jCoLoader.hasErrors(true)) {
            try {
                return executionService.execute(request);
            } catch (Exception unexpectedException) {
                log.error("Something went wrong executing task. {}", unexpectedException.getMessage());
                log.debug("Exception details", unexpectedException);
                return new RfcExecutionErrorResponse(RfcExecutionErrorKey.UNKNOWN.name(), unexpectedException.getMessage());
            }
        } else {
            return new RfcExecutionErrorResponse(RfcExecutionErrorKey.JCO_NOT_LOADED.name(), "Agent not fully configured for SAP automations.", "See agent logs for more details.");
        }
    }
}
