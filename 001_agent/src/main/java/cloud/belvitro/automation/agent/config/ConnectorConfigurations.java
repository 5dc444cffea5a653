package cloud.belvitro.automation.agent.config;

import cloud.belvitro.automation.agent.common.connector.domain.Connector;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound with no prefix, so the connectors map comes from the top level of the configuration; its
 * keys are the connector types, which are also the connector bean names.
 */
@Component
@ConfigurationProperties
public class ConnectorConfigurations {

  Map<String, Connector> connectors;

  /**
   * Never returns null; a missing or null map becomes an empty map that later calls share.
   */
  public Map<String, Connector> getConnectors() {
    if (connectors == null) {
      connectors = new HashMap<>();
    }

    return connectors;
  }

  public void setConnectors(Map<String, Connector> connectors) {
    this.connectors = connectors;
  }
}
