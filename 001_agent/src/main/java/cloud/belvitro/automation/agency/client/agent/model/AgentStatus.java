/*
 * Bean for the keep-alive body: ids of running tasks, two heap figures and the buffered log lines
 * as LoggingEvent objects. No logic; the lists are null until set.
 */
package cloud.belvitro.automation.agency.client.agent.model;

import java.util.List;

/**
 * The keep-alive body: running tasks, heap figures and the log lines since the last one.
 */
public class AgentStatus {

    private List<String> runningTaskIds;

    /**
     * The keep-alive test checks only that this field and runningTaskIds appear in the body, not
     * their values.
     */
    private long memoryHeapUsed;

    private long memoryHeapTotal;

    /**
     * The test expects a line logged at registration to show up in this list, so log output
     * reaches the broker through it.
     */
    private List<LoggingEvent> logs;

    public List<String> getRunningTaskIds() {
        return runningTaskIds;
    }

    public long getMemoryHeapUsed() {
        return memoryHeapUsed;
    }

    public long getMemoryHeapTotal() {
        return memoryHeapTotal;
    }

    public List<LoggingEvent> getLogs() {
        return logs;
    }

    public void setRunningTaskIds(List<String> runningTaskIds) {
        this.runningTaskIds = runningTaskIds;
    }

    public void setMemoryHeapUsed(long memoryHeapUsed) {
        this.memoryHeapUsed = memoryHeapUsed;
    }

    public void setMemoryHeapTotal(long memoryHeapTotal) {
        this.memoryHeapTotal = memoryHeapTotal;
    }

    public void setLogs(List<LoggingEvent> logs) {
        this.logs = logs;
    }
}
