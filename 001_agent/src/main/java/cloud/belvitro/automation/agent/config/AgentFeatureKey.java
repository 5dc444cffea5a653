/*
 * Holds the automation agent's feature key string and cannot be instantiated.
 */
package cloud.belvitro.automation.agent.config;

public class AgentFeatureKey {
  public static final String AUTOMATION_AGENT = "automation-agent";

  private AgentFeatureKey() {
    // prevent instantiation
  }
}
