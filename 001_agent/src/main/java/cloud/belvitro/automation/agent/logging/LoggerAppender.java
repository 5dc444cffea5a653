/*
 * Logback appender that hands each event, unformatted, to the shared CachedLogs queue.
 */
package cloud.belvitro.automation.agent.logging;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

public class LoggerAppender extends AppenderBase<ILoggingEvent> {

    @Override
    protected void append(ILoggingEvent event) {
        CachedLogs.add(event);
    }

}
