/*
 * Buffers logging events in one process-wide, thread-safe queue so they can be shipped in batches.
 * The appender adds each event, and a consumer drains the queue and puts events back through
 * addAll when delivery fails. Null arguments are ignored.
 */
package cloud.belvitro.automation.agent.logging;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CachedLogs {

    private static final ConcurrentLinkedQueue<ILoggingEvent> logsQueue = new ConcurrentLinkedQueue<>();

    private CachedLogs() {
    }

    public static void add(ILoggingEvent log) {
        if (log == null) {
            return;
        }
        logsQueue.add(log);
    }

    public static void addAll(List<ILoggingEvent> logs) {
        if (logs == null) {
            return;
        }
        logsQueue.addAll(logs);
    }

    public static List<ILoggingEvent> getAndClearLogs() {
        List<ILoggingEvent> logsList = new ArrayList<>();
        // The size is read once, so only events present at the start are polled; events added
        // meanwhile wait for the next drain.
        int queueSize = logsQueue.size();
        for (int i = 0; i < queueSize; i++) {
            logsList.add(logsQueue.poll());
        }
        return logsList;
    }

    @VisibleForTesting
    protected static ConcurrentLinkedQueue<ILoggingEvent> getLogsQueue() {
        return logsQueue;
    }
}
