/*
 * Bean for one polled task, holding the broker's ids next to the request itself.
 */
package cloud.belvitro.automation.agency.client.task.model.request;

import java.util.Date;

/**
 * A polled task with the ids its response must carry back.
 */
public class TaskRequestWrapper {

    /**
     * Task id; in the test it is the last segment of the path the answer is posted to and the
     * requestId of that answer.
     */
    private String id;

    /**
     * replyTo and correlationId have fields of the same names in TaskResponseWrapper, which sends
     * them back.
     */
    private String replyTo;

    private String correlationId;

    /**
     * Date is mutable, and getter and setter pass the same object without copying it.
     */
    private Date createdDate;

    private TaskRequest request;

    public String getId() {
        return id;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public TaskRequest getRequest() {
        return request;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public void setRequest(TaskRequest request) {
        this.request = request;
    }
}
