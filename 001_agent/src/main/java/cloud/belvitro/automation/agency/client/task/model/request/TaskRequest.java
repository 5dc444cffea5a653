/*
 * Task as polled: the connector type, an untyped body, a time limit and the requester's id; plain
 * bean.
 */
package cloud.belvitro.automation.agency.client.task.model.request;

/**
 * A task as the broker sends it: the connector that runs it, its body and its time limit.
 */
public class TaskRequest {

    /**
     * Can be absent from a polled task; the test expects such a task to be answered with
     * CLIENT_ERROR.
     */
    private String connectorType;

    /**
     * Stays untyped until a connector converts it to its own request type.
     */
    private Object body;

    /**
     * Relative limit in milliseconds; in the test, a task given 200 ms that sleeps 2 s is answered
     * with MESSAGE_EXPIRED.
     */
    private long expiresAfterInMillis;

    private String requesterId;

    public String getConnectorType() {
        return connectorType;
    }

    public Object getBody() {
        return body;
    }

    public long getExpiresAfterInMillis() {
        return expiresAfterInMillis;
    }

    public String getRequesterId() {
        return requesterId;
    }

    public void setConnectorType(String connectorType) {
        this.connectorType = connectorType;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public void setExpiresAfterInMillis(long expiresAfterInMillis) {
        this.expiresAfterInMillis = expiresAfterInMillis;
    }

    public void setRequesterId(String requesterId) {
        this.requesterId = requesterId;
    }
}
