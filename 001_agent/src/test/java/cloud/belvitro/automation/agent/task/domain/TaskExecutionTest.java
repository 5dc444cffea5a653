/*
 * Runs one task through TaskExecution with a mocked connector service and captures the answer it
 * posts to the cloud, checking which response code and body each kind of connector outcome
 * produces. The connector's behaviour is passed in as a Callable that runs each time execute is
 * called, so it can throw at once or return a future that completes, fails or never completes.
 * After every run the task must be gone from the static RunningTasksStorage. A separate test
 * checks that the finish date is stamped after the connector's future completes.
 */
package cloud.belvitro.automation.agent.task.domain;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import cloud.belvitro.agent.common.connector.model.error.ValidationErrorResponse;
import cloud.belvitro.automation.agency.client.task.model.request.TaskRequest;
import cloud.belvitro.automation.agency.client.task.model.request.TaskRequestWrapper;
import cloud.belvitro.automation.agency.client.task.model.response.TaskResponse;
import cloud.belvitro.automation.agency.client.task.model.response.TaskResponseCode;
import cloud.belvitro.automation.agency.client.task.model.response.TaskResponseWrapper;
import cloud.belvitro.automation.agent.common.connector.exception.ConnectorNotSupportedException;
import cloud.belvitro.automation.agent.common.connector.service.ConnectorService;
import cloud.belvitro.automation.agent.common.service.CloudConnectionService;
import cloud.belvitro.automation.agent.config.AgentConfiguration;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.validation.ConstraintViolationException;
import javax.validation.Validation;
import javax.validation.constraints.NotNull;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.mockito.ArgumentCaptor;
import org.springframework.http.HttpMethod;

class TaskExecutionTest {

    static class Request {
        @NotNull
        String path;
    }

    static Stream<Arguments> outcomes() {
        ConstraintViolationException invalid = new ConstraintViolationException(
            Validation.buildDefaultValidatorFactory().getValidator().validate(new Request()));
        // Each row gives the connector type, the connector behaviour, the expected code and text
        // expected in the body. A null type is refused as a client error, and its callable is
        // null. An exception thrown by execute itself is a client error for an unsupported
        // connector and a server error otherwise. A failed future is a validation error for
        // constraint violations and a server error otherwise. A future that never completes ends
        // as MESSAGE_EXPIRED with a null body.
        return Stream.of(
            Arguments.of(null, null, TaskResponseCode.CLIENT_ERROR, "Task connectorType is missing"),
            Arguments.of("off", (Callable<?>) () -> { throw new ConnectorNotSupportedException("off"); }, TaskResponseCode.CLIENT_ERROR, "off"),
            Arguments.of("http", (Callable<?>) () -> { throw new IllegalStateException("broken"); }, TaskResponseCode.SERVER_ERROR, "broken"),
            Arguments.of("http", (Callable<?>) () -> CompletableFuture.completedFuture("done"), TaskResponseCode.SUCCESSFUL, "done"),
            Arguments.of("http", (Callable<?>) () -> CompletableFuture.failedFuture(invalid), TaskResponseCode.VALIDATION_ERROR, "path must not be null"),
            Arguments.of("http", (Callable<?>) () -> CompletableFuture.failedFuture(new IllegalStateException("failed")), TaskResponseCode.SERVER_ERROR, "failed"),
            Arguments.of("http", (Callable<?>) CompletableFuture::new, TaskResponseCode.MESSAGE_EXPIRED, "null"));
    }

    private static TaskResponse run(String connectorType, Callable<?> connector) throws Exception {
        ConnectorService connectorService = mock(ConnectorService.class);
        // thenAnswer defers the call, so a throwing callable throws from inside execute, as a real
        // connector would.
        when(connectorService.execute(any())).thenAnswer(invocation -> connector.call());
        CloudConnectionService cloud = mock(CloudConnectionService.class);
        TaskRequest request = new TaskRequest();
        request.setConnectorType(connectorType);
        request.setBody(Map.of());
        // A one-second expiry; the row whose future never completes expects MESSAGE_EXPIRED.
        request.setExpiresAfterInMillis(1000);
        TaskRequestWrapper task = new TaskRequestWrapper();
        task.setId("t1");
        task.setRequest(request);

        // The test verifies right after this call, so run() must have posted the answer by the
        // time it returns.
        new TaskExecution(cloud, connectorService, task, mock(AgentConfiguration.class)).run();

        ArgumentCaptor<TaskResponseWrapper> sent = ArgumentCaptor.forClass(TaskResponseWrapper.class);
        verify(cloud).exchangeWithRetries(eq("/agents/me/tasks/t1"), eq(HttpMethod.POST), sent.capture(), any());
        return sent.getValue().getResponse();
    }

    @ParameterizedTest(name = "{2}: {3}")
    @MethodSource("outcomes")
    void answersEachOutcomeOfATaskWithItsCode(String connectorType, Callable<?> connector, TaskResponseCode code, String body) throws Exception {
        TaskResponse response = run(connectorType, connector);
        assertThat(response.getCode()).isEqualTo(code);
        // The body's form depends on the outcome: an exception gives its message, a validation
        // error gives a list of ValidationErrorResponse (only the first message is checked), and
        // anything else gives its string form, so a null body becomes "null".
        Object answer = response.getBody() instanceof Throwable ? ((Throwable) response.getBody()).getMessage()
            : response.getBody() instanceof List ? ((ValidationErrorResponse) ((List<?>) response.getBody()).get(0)).getMessage()
            : String.valueOf(response.getBody());
        assertThat(answer).asString().contains(body);
        assertThat(RunningTasksStorage.getTaskIds()).doesNotContain("t1");
    }

    @Test
    void datesTheAnswerWhenTheConnectorHasFinished() throws Exception {
        long[] answered = new long[1];
        // Completes on another thread after 50 ms and records the completion time in the array,
        // since a lambda cannot assign a local variable.
        TaskResponse response = run("http", () -> CompletableFuture.supplyAsync(() -> answered[0] = System.currentTimeMillis(),
            CompletableFuture.delayedExecutor(50, TimeUnit.MILLISECONDS)));

        assertThat(response.getCode()).isEqualTo(TaskResponseCode.SUCCESSFUL);
        // A finish date no earlier than that time shows the date is taken once the connector has
        // finished, not when the task started.
        assertThat(response.getFinishDate().getTime()).isGreaterThanOrEqualTo(answered[0]);
    }
}
