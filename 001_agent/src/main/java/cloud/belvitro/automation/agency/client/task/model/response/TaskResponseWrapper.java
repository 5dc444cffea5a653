/*
 * Bean posted back for each task. It pairs a TaskResponse with the agent's id, name and version
 * and with the request's id, replyTo and correlationId. It has no logic.
 */
package cloud.belvitro.automation.agency.client.task.model.response;

/**
 * The response posted back for a task, with the ids of the agent and of the request.
 */
public class TaskResponseWrapper {

    /**
     * A separate field from response.agentId; nothing here keeps the two equal.
     */
    private String agentId;

    private String agentName;

    private String agentVersion;

    /**
     * Id of the TaskRequestWrapper being answered; the test finds t4's answer by this field.
     */
    private String requestId;

    /**
     * replyTo and correlationId match the same-named fields of TaskRequestWrapper, the ids its
     * class comment says must be carried back.
     */
    private String replyTo;

    private String correlationId;

    private TaskResponse response;

    public String getAgentId() {
        return agentId;
    }

    public String getAgentName() {
        return agentName;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public TaskResponse getResponse() {
        return response;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public void setResponse(TaskResponse response) {
        this.response = response;
    }
}
