/*
 * Runs one task pulled from the cloud and posts exactly one response for it, whichever path the
 * run takes. The response is pre-filled with agent and request metadata. A connector is then
 * started through ConnectorService, and its Future is awaited for at most the request's expiry
 * time. The outcome picks the response code: CLIENT_ERROR for a null request, a missing connector
 * type or an unsupported connector or secret provider; VALIDATION_ERROR for constraint violations;
 * MESSAGE_EXPIRED on timeout or interrupt; SERVER_ERROR for other failures; SUCCESSFUL otherwise.
 * The task id is added to RunningTasksStorage once validation passes and removed after the
 * response is sent.
 */
package cloud.belvitro.automation.agent.task.domain;

import cloud.belvitro.agent.common.connector.model.error.ValidationErrorResponse;
import cloud.belvitro.automation.agency.client.task.model.request.TaskRequestWrapper;
import cloud.belvitro.automation.agency.client.task.model.response.TaskResponse;
import cloud.belvitro.automation.agency.client.task.model.response.TaskResponseCode;
import cloud.belvitro.automation.agency.client.task.model.response.TaskResponseWrapper;
import cloud.belvitro.automation.agent.common.connector.exception.ConnectorNotSupportedException;
import cloud.belvitro.automation.agent.common.connector.service.ConnectorService;
import cloud.belvitro.automation.agent.common.service.CloudConnectionService;
import cloud.belvitro.automation.agent.common.service.belvitro.BelvitroCloudConnectionService;
import cloud.belvitro.automation.agent.config.AgentConfiguration;
import cloud.belvitro.secret.resolver.exception.base.SecretProviderNotSupportedException;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.naming.directory.InvalidAttributesException;
import javax.validation.ConstraintViolationException;

import org.hibernate.validator.internal.engine.path.PathImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class TaskExecution implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(TaskExecution.class);

    /**
     * Templates starting with this prefix get the attribute name put before their interpolated
     * message; any other template becomes the message verbatim.
     */
    @VisibleForTesting
    protected static final String CONSTRAINT_VIOLATION_PREFIX = "{javax.validation";
    private static final String TASK_REQUEST_NULL_MESSAGE = "Task Request cannot be null";

    private final CloudConnectionService cloudConnectionService;
    private final ConnectorService connectorService;
    private final TaskRequestWrapper taskRequestWrapper;
    private final AgentConfiguration agent;

    public TaskExecution(CloudConnectionService cloudConnectionService, ConnectorService connectorService,
                         TaskRequestWrapper taskRequestWrapper, AgentConfiguration agent) {
        this.cloudConnectionService = cloudConnectionService;
        this.connectorService = connectorService;
        this.taskRequestWrapper = taskRequestWrapper;
        this.agent = agent;
    }

    @Override
    public void run() {
        // Built before the null check because every path, the early returns included, sends this
        // same wrapper.
        TaskResponseWrapper taskResponse = buildTaskResponse();
        // With no request there is no requester or connector type to report, so only the error
        // body and code are set, and nothing is added to RunningTasksStorage.
        if (taskRequestWrapper.getRequest() == null) {
            log.error(TASK_REQUEST_NULL_MESSAGE);
            taskResponse.getResponse().setBody(TASK_REQUEST_NULL_MESSAGE);
            taskResponse.getResponse().setCode(TaskResponseCode.CLIENT_ERROR);
            sendTaskResponse(taskResponse);
            return;
        }
        taskResponse.getResponse().setRequesterId(taskRequestWrapper.getRequest().getRequesterId());
        taskResponse.getResponse().setConnectorType(taskRequestWrapper.getRequest().getConnectorType());

        try {
            validateTaskRequest();
        } catch (InvalidAttributesException e) {
            log.error(e.getMessage());
            // The exception object itself, not just its message, becomes the body.
            taskResponse.getResponse().setBody(e);
            taskResponse.getResponse().setCode(TaskResponseCode.CLIENT_ERROR);
            sendTaskResponse(taskResponse);
            return;
        }
        log.info("Successfully pulled task with ID: {}", taskRequestWrapper.getId());
        // Added only after validation, so the early returns above never leave an id behind.
        RunningTasksStorage.add(taskRequestWrapper.getId());
        // Stays null when execute throws, which skips the wait below and sends the error set in
        // the matching catch.
        Future<Object> connectorResultFuture = null;
        try {
            connectorResultFuture = connectorService.execute(taskRequestWrapper.getRequest());
        } catch (ConnectorNotSupportedException | SecretProviderNotSupportedException e) {
            log.error("Execution of task type {} with id {} failed: {}", taskRequestWrapper.getRequest()
                    .getConnectorType(), taskRequestWrapper.getId(), e.getMessage());
            taskResponse.getResponse().setBody(e);
            taskResponse.getResponse().setCode(TaskResponseCode.CLIENT_ERROR);
        } catch (Exception e) {
            log.error("Something went wrong while executing task of type {} with id {}",
                    taskRequestWrapper.getRequest().getConnectorType(), taskRequestWrapper.getId(), e);
            taskResponse.getResponse().setBody(e);
            taskResponse.getResponse().setCode(TaskResponseCode.SERVER_ERROR);
        }

        if (connectorResultFuture != null) {
            try {
                // Blocks this thread for at most expiresAfterInMillis; for example, 30000 waits up
                // to 30 seconds before a TimeoutException.
                taskResponse.getResponse().setBody(connectorResultFuture
                        .get(taskRequestWrapper.getRequest().getExpiresAfterInMillis(), TimeUnit.MILLISECONDS));
                taskResponse.getResponse().setCode(TaskResponseCode.SUCCESSFUL);
                log.info("Successfully finished task {} ", taskRequestWrapper.getId());
            } catch (ExecutionException e) {
                // The connector's exception arrives wrapped; a constraint violation inside is
                // turned into per-attribute validation errors instead of a generic server error.
                if (e.getCause() instanceof ConstraintViolationException) {
                    log.error("Validation error when executing task of type {} with id {}; {}", taskRequestWrapper.getRequest()
                            .getConnectorType(), taskRequestWrapper
                            .getId(), e.getMessage());
                    taskResponse.getResponse().setBody(extractValidationErrorResponse((ConstraintViolationException) e
                            .getCause()));
                    taskResponse.getResponse().setCode(TaskResponseCode.VALIDATION_ERROR);
                } else {
                    log.error("Something went wrong while executing task of type {} with id {}; {}",
                            taskRequestWrapper.getRequest().getConnectorType(), taskRequestWrapper.getId(), e.getMessage());
                    log.debug("Exception Details", e);
                    taskResponse.getResponse().setBody(e);
                    taskResponse.getResponse().setCode(TaskResponseCode.SERVER_ERROR);
                }
            } catch (TimeoutException | InterruptedException te) {
                log.warn("Execution of task type {} with id {} timed out after {} ms", taskRequestWrapper.getRequest()
                        .getConnectorType(), taskRequestWrapper.getId(), taskRequestWrapper.getRequest()
                        .getExpiresAfterInMillis());
                // Timeout and interrupt both report MESSAGE_EXPIRED with no body set, and interrupt
                // the connector's work, which nobody waits for any longer.
                taskResponse.getResponse().setCode(TaskResponseCode.MESSAGE_EXPIRED);
                connectorResultFuture.cancel(true);
                if (te instanceof InterruptedException) {
                    // Catching InterruptedException cleared the thread's interrupt flag; setting
                    // it again lets the code that runs this task still see the interrupt.
                    Thread.currentThread().interrupt();
                }
            }
        }
        // Sent before the id is removed, so the task still counts as running while its response is
        // posted, retries included.
        sendTaskResponse(taskResponse);
        RunningTasksStorage.remove(taskRequestWrapper.getId());
    }

    /**
     * Copies the agent identity and the request's id, replyTo and correlationId so the response
     * can be matched to its request; startDate is the request's creation date, not the moment
     * execution began.
     */
    private TaskResponseWrapper buildTaskResponse() {
        TaskResponseWrapper taskResponse = new TaskResponseWrapper();
        taskResponse.setAgentId(agent.getId());
        taskResponse.setAgentName(agent.getName());
        taskResponse.setAgentVersion(agent.getVersion());
        taskResponse.setRequestId(taskRequestWrapper.getId());
        taskResponse.setReplyTo(taskRequestWrapper.getReplyTo());
        taskResponse.setCorrelationId(taskRequestWrapper.getCorrelationId());

        TaskResponse response = new TaskResponse();
        response.setAgentId(agent.getId());
        response.setStartDate(taskRequestWrapper.getCreatedDate());
        taskResponse.setResponse(response);

        return taskResponse;
    }

    /**
     * Only the connector type is checked; a missing one ends run with CLIENT_ERROR before any
     * connector is looked up.
     */
    private void validateTaskRequest() throws InvalidAttributesException {
        if (taskRequestWrapper.getRequest().getConnectorType() == null) {
            throw new InvalidAttributesException(String.format("Task connectorType is missing for task with id %s.",
                    taskRequestWrapper.getId()));
        }
    }

    private void sendTaskResponse(TaskResponseWrapper taskResponse) {
        // Set here, once the task's outcome is known, and kept through the send's retries.
        taskResponse.getResponse().setFinishDate(new Date());
        try {
            if (cloudConnectionService instanceof BelvitroCloudConnectionService) {
                // Unlike the keep-alive path, the Belvitro path here uses the agent name, not its
                // id.
                cloudConnectionService.exchangeWithRetries(String.format("/agents/%s/tasks/%s", agent.getName(), taskRequestWrapper.getId()),
                        HttpMethod.POST, taskResponse,
                        new ParameterizedTypeReference<Void>() {
                        });
            } else {
                // Other connections address the agent as me, as the keep-alive path does.
                cloudConnectionService.exchangeWithRetries(String.format("/agents/me/tasks/%s", taskRequestWrapper.getId()),
                        HttpMethod.POST, taskResponse,
                        new ParameterizedTypeReference<Void>() {
                        });
            }

            log.info("Successfully sent response back to broker for task with ID: {}", taskRequestWrapper.getId());
        } catch (Exception e) {
            log.error("Failed to send response back to broker for task with ID: {}", taskRequestWrapper.getId(), e);
        }
    }

    /**
     * Produces one ValidationErrorResponse per violation, each keyed by the name of the attribute
     * that failed.
     */
    private List<ValidationErrorResponse> extractValidationErrorResponse(ConstraintViolationException e) {
        if (e.getConstraintViolations() != null) {
            return e.getConstraintViolations().stream()
                    .map(constraintViolation -> {
                        // The cast relies on Hibernate Validator's path implementation;
                        // getLeafNode gives the last segment, so a violation on body.name yields
                        // name.
                        String attributeName = ((PathImpl) constraintViolation.getPropertyPath())
                                .getLeafNode().getName();
                        ValidationErrorResponse errorResponse = new ValidationErrorResponse(attributeName);
                        // A built-in template such as
                        // {javax.validation.constraints.NotNull.message} gives "name must not be
                        // null"; any other template is used raw, without interpolation.
                        if (constraintViolation.getMessageTemplate().startsWith(CONSTRAINT_VIOLATION_PREFIX)) {
                            errorResponse.setMessage(attributeName + " " + constraintViolation.getMessage());
                        } else {
                            errorResponse.setMessage(constraintViolation.getMessageTemplate());
                        }
                        return errorResponse;
                    })
                    .collect(Collectors.toList());

        } else {
            // Without violations, a single entry with a null attribute carries the exception
            // message, so the body is still a non-empty list.
            log.warn("There are no constraint violations", e);
            List<ValidationErrorResponse> validationErrorResponseList = new ArrayList<>();
            ValidationErrorResponse validationErrorResponse = new ValidationErrorResponse(null);
            validationErrorResponse.setMessage(e.getMessage());
            validationErrorResponseList.add(validationErrorResponse);
            return validationErrorResponseList;
        }
    }
}
