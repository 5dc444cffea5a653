/*
 * Copies one Logback event into plain fields through the static factory; there are no setters, so
 * a built instance is read-only.
 */
package cloud.belvitro.automation.agency.client.agent.model;

import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * One log line of the agent, as sent with a keep-alive.
 */
public class LoggingEvent {

    private long timestamp;

    private String level;

    private String loggerName;

    private String threadName;

    private String message;

    /**
     * Copies five values at call time; getFormattedMessage gives the text with its {} placeholders
     * already filled, not the raw pattern.
     */
    public static LoggingEvent build(ILoggingEvent event) {
        LoggingEvent loggingEvent = new LoggingEvent();
        loggingEvent.timestamp = event.getTimeStamp();
        // The level kept as its name, for example INFO.
        loggingEvent.level = event.getLevel().toString();
        loggingEvent.loggerName = event.getLoggerName();
        loggingEvent.threadName = event.getThreadName();
        loggingEvent.message = event.getFormattedMessage();
        return loggingEvent;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getLevel() {
        return level;
    }

    public String getLoggerName() {
        return loggerName;
    }

    public String getThreadName() {
        return threadName;
    }

    public String getMessage() {
        return message;
    }
}
