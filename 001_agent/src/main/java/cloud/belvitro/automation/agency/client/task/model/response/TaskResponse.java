/*
 * Result bean for one task. It records who ran it for whom, with which connector, when it started
 * and finished, the result code, and a body holding either the connector's result or an error. It
 * has no logic; nothing checks that the dates are in order or that the body fits the code.
 */
package cloud.belvitro.automation.agency.client.task.model.response;

import java.util.Date;

/**
 * The outcome of one task: its code and the connector's answer or the error as body.
 */
public class TaskResponse {

    private String agentId;

    private String requesterId;

    private String connectorType;

    private Date startDate;

    private Date finishDate;

    /**
     * The test expects CLIENT_ERROR for a disabled or missing connector type, SUCCESSFUL with the
     * script's output, and MESSAGE_EXPIRED for a task past its limit.
     */
    private TaskResponseCode code;

    /**
     * Untyped; in the test the error text or the script's output lands here and is serialized with
     * the other fields.
     */
    private Object body;

    public String getAgentId() {
        return agentId;
    }

    public String getRequesterId() {
        return requesterId;
    }

    public String getConnectorType() {
        return connectorType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getFinishDate() {
        return finishDate;
    }

    public TaskResponseCode getCode() {
        return code;
    }

    public Object getBody() {
        return body;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public void setRequesterId(String requesterId) {
        this.requesterId = requesterId;
    }

    public void setConnectorType(String connectorType) {
        this.connectorType = connectorType;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setFinishDate(Date finishDate) {
        this.finishDate = finishDate;
    }

    public void setCode(TaskResponseCode code) {
        this.code = code;
    }

    public void setBody(Object body) {
        this.body = body;
    }
}
