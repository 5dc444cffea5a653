/*
 * Checks that log lines queued for a keep-alive are not lost when that keep-alive fails: they must
 * travel with the next successful one. The cloud connection is a mock whose first keep-alive
 * throws an I/O error and whose second succeeds.
 */
package cloud.belvitro.automation.agent.ping.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import cloud.belvitro.automation.agency.client.agent.model.AgentStatus;
import cloud.belvitro.automation.agency.client.agent.model.LoggingEvent;
import cloud.belvitro.automation.agent.common.service.CloudConnectionService;
import cloud.belvitro.automation.agent.config.AgentConfiguration;
import cloud.belvitro.automation.agent.logging.CachedLogs;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.ResourceAccessException;

class PingServiceTest {

    @Test
    void theLogLinesOfAFailedKeepAliveGoWithTheNextOne() {
        CloudConnectionService cloud = mock(CloudConnectionService.class);
        // Consecutive stubbing: the first call throws, and every later call does nothing.
        doThrow(new ResourceAccessException("I/O error")).doNothing().when(cloud).exchange(eq("/agents/me/keep-alive"), eq(HttpMethod.POST), any());
        PingService pingService = new PingService(mock(AgentConfiguration.class), cloud);
        // CachedLogs is static, so it is emptied first to keep lines left by other tests out of
        // the check.
        CachedLogs.getAndClearLogs();
        CachedLogs.add(new ch.qos.logback.classic.spi.LoggingEvent("test", new LoggerContext().getLogger("test"), Level.INFO,
            "task t1 pulled", null, null));

        pingService.ping();
        pingService.ping();

        ArgumentCaptor<AgentStatus> status = ArgumentCaptor.forClass(AgentStatus.class);
        // Both calls reach the mock; index 1 is the status of the second, successful ping, which
        // must still carry the line taken for the first.
        verify(cloud, times(2)).exchange(eq("/agents/me/keep-alive"), eq(HttpMethod.POST), status.capture());
        assertThat(status.getAllValues().get(1).getLogs()).extracting(LoggingEvent::getMessage).contains("task t1 pulled");
        // The same status also reports live heap usage, so that value is above zero.
        assertThat(status.getAllValues().get(1).getMemoryHeapUsed()).isPositive();
    }
}
