/*
 * The five outcomes a task response can report in its code field.
 */
package cloud.belvitro.automation.agency.client.task.model.response;

public enum TaskResponseCode {
    SUCCESSFUL,
    CLIENT_ERROR,
    SERVER_ERROR,
    VALIDATION_ERROR,
    MESSAGE_EXPIRED
}
