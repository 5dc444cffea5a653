/*
 * Checks that TaskDispatcher.getTasks turns every unsuccessful poll into an empty list. The mocked
 * cloud answers the first poll with null, the second with an empty list and the third with an I/O
 * error. The third call is made on an interrupted thread so that it returns without waiting.
 */
package cloud.belvitro.automation.agent.task.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import cloud.belvitro.automation.agency.client.task.model.request.TaskRequestWrapper;
import cloud.belvitro.automation.agent.common.connector.service.ConnectorService;
import cloud.belvitro.automation.agent.common.service.CloudConnectionService;
import cloud.belvitro.automation.agent.config.AgentConfiguration;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.ResourceAccessException;

class TaskDispatcherTest {

    @Test
    void anEmptyOrFailedPollGivesNoTasksAndAFailureBacksOff() {
        CloudConnectionService cloud = mock(CloudConnectionService.class);
        AgentConfiguration configuration = mock(AgentConfiguration.class);
        when(configuration.getConcurrentExecutions()).thenReturn(3);
        // thenReturn(null, List.of()) covers the first two calls; thenThrow applies to the third
        // call and every one after it.
        when(cloud.exchange(eq("/agents/me/tasks"), eq(HttpMethod.POST), any(), any(ParameterizedTypeReference.class)))
            .thenReturn(null, List.of()).thenThrow(new ResourceAccessException("I/O error"));
        TaskDispatcher dispatcher = new TaskDispatcher(cloud, mock(ConnectorService.class), configuration);

        // A null poll answer still yields an empty list, not null.
        assertThat(dispatcher.getTasks()).isEmpty();
        assertThat(dispatcher.getTasks()).isEmpty();
        // Interrupted, the failed poll's 5 s back-off ends at once and keeps the interrupt
        Thread.currentThread().interrupt();
        List<TaskRequestWrapper> afterFailure = dispatcher.getTasks();
        // Thread.interrupted() reads and clears the flag, so this check also leaves the test
        // thread uninterrupted for later tests.
        assertThat(Thread.interrupted()).isTrue();
        assertThat(afterFailure).isEmpty();
    }
}
