/*
 * Sends a periodic keep-alive to the cloud connection, reporting running task ids, heap usage and
 * buffered log events. start schedules ping on one worker thread, first at once and then 10
 * seconds after each run ends; stop shuts the scheduler down and waits up to 5 seconds. Each ping
 * drains CachedLogs and, on any failure, puts the drained events back so the next ping resends
 * them. encounteredError carries state between pings so that the first success after a failure is
 * logged at info level.
 */
package cloud.belvitro.automation.agent.ping.service;

import ch.qos.logback.classic.spi.ILoggingEvent;

import cloud.belvitro.automation.agency.client.agent.model.AgentStatus;
import cloud.belvitro.automation.agent.common.service.CloudConnectionService;
import cloud.belvitro.automation.agent.common.service.belvitro.BelvitroCloudConnectionService;
import cloud.belvitro.automation.agent.config.AgentConfiguration;
import cloud.belvitro.automation.agent.logging.CachedLogs;
import cloud.belvitro.automation.agent.logging.LoggingEventMapper;
import cloud.belvitro.automation.agent.task.domain.RunningTasksStorage;

import com.google.common.annotations.VisibleForTesting;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service
public class PingService {

    private static final Logger log = LoggerFactory.getLogger(PingService.class);

    @VisibleForTesting
    protected static final String AGENT_UPDATED_SUCCESSFULLY_MESSAGE = "Successfully updated agent status.";
    private static final long PING_SERVICE_INTERVAL_IN_SECONDS = 10;

    private final AgentConfiguration agentConfiguration;
    private final CloudConnectionService cloudConnectionService;
    /**
     * A single thread runs every scheduled ping, so two pings never overlap.
     */
    private final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);

    /**
     * Set by a failed ping and cleared by the next successful one; it decides whether success is
     * logged at info or at debug level.
     */
    private boolean encounteredError = false;

    public PingService(AgentConfiguration agentConfiguration,
                       CloudConnectionService cloudConnectionService) {
        this.agentConfiguration = agentConfiguration;
        this.cloudConnectionService = cloudConnectionService;
    }

    public void start() {
        // The 10-second delay counts from the end of one run to the start of the next, so a slow
        // exchange pushes later pings back. Because ping catches Throwable, a failure never
        // cancels the schedule, as an escaping exception would.
        scheduledExecutorService.scheduleWithFixedDelay(this::ping, 0, PING_SERVICE_INTERVAL_IN_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Fetches the current agent status and sends it to agency
     */
    @VisibleForTesting
    protected void ping() {
        // Declared outside the try so the catch can restore whatever was drained; if draining
        // itself fails it stays null, which addAll ignores.
        List<ILoggingEvent> pendingLogs = null;
        try {
            // Caching logs in case a failure occurs, so that the cached logs can be resend with the next ping
            pendingLogs = CachedLogs.getAndClearLogs();
            AgentStatus agentStatus = getAgentStatus();
            agentStatus.setLogs(LoggingEventMapper.toLoggingEventList(pendingLogs));

            log.debug("Updating agent status...");
            // A Belvitro connection addresses the agent by its configured id. Other connections use
            // "me".
            if (cloudConnectionService instanceof BelvitroCloudConnectionService) {
                cloudConnectionService.exchange(String.format("/agents/%s/keep-alive", agentConfiguration.getId()), HttpMethod.POST, agentStatus);
            } else {
                cloudConnectionService.exchange("/agents/me/keep-alive", HttpMethod.POST, agentStatus);
            }

            // Info level only for the first success after a failure, so steady-state pings stay at
            // debug level.
            if (encounteredError) {
                log.info(AGENT_UPDATED_SUCCESSFULLY_MESSAGE);
                encounteredError = false;
            } else {
                log.debug(AGENT_UPDATED_SUCCESSFULLY_MESSAGE);
            }
        } catch (Throwable t) {
            // Appends the drained events at the tail of the queue, behind any events logged since
            // the drain, so the next ping sends them again.
            CachedLogs.addAll(pendingLogs);
            log.error("Error while trying to update agent status: {}", t.getMessage());
            log.debug("Details: ", t);
            encounteredError = true;
        }
    }

    private AgentStatus getAgentStatus() {
        AgentStatus agentStatus = new AgentStatus();
        agentStatus.setRunningTaskIds(RunningTasksStorage.getTaskIds());
        // Heap bytes in use at this moment.
        agentStatus.setMemoryHeapUsed(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed());
        // This is the heap's maximum, not its committed size; MemoryUsage.getMax returns -1 when
        // no maximum is defined.
        agentStatus.setMemoryHeapTotal(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax());
        return agentStatus;
    }

    public void stop() throws InterruptedException {
        log.info("Gracefully shutting down scheduler for updating Agent Status. Please wait...");
        scheduledExecutorService.shutdown();
        // After shutdown no new ping starts; a ping in progress gets up to 5 seconds to finish,
        // otherwise stop logs and returns without forcing it.
        if (!scheduledExecutorService.awaitTermination(5, TimeUnit.SECONDS)) {
            log.info("Couldn't await termination of the scheduler for updating Agent Status.");
            return;
        }
        log.info("Successfully shut down scheduler for updating Agent Status");
    }

    @VisibleForTesting
    protected boolean getEncounteredError() {
        return encounteredError;
    }

    @VisibleForTesting
    protected void setEncounteredError(boolean encounteredError) {
        this.encounteredError = encounteredError;
    }
}
