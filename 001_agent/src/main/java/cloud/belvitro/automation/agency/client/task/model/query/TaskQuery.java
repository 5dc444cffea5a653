/*
 * Poll body naming the agent, its version and how many tasks it can take; plain bean with no
 * logic.
 */
package cloud.belvitro.automation.agency.client.task.model.query;

/**
 * A poll for tasks: who asks and how many tasks it can take.
 */
public class TaskQuery {

    private String agentName;

    private String agentVersion;

    /**
     * In the test, an agent started with concurrent_executions=4 sends consumeLimit 4 in its first
     * poll.
     */
    private int consumeLimit;

    public String getAgentName() {
        return agentName;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public int getConsumeLimit() {
        return consumeLimit;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }

    public void setConsumeLimit(int consumeLimit) {
        this.consumeLimit = consumeLimit;
    }
}
