/*
 * Converts Logback events into the agency client's LoggingEvent model, one output per input, in
 * input order.
 */
package cloud.belvitro.automation.agent.logging;

import ch.qos.logback.classic.spi.ILoggingEvent;

import cloud.belvitro.automation.agency.client.agent.model.LoggingEvent;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class LoggingEventMapper {

    public static List<LoggingEvent> toLoggingEventList(List<ILoggingEvent> loggingEventList) {
        // A null batch maps to an empty, immutable list rather than to null.
        if (loggingEventList == null) {
            return Collections.emptyList();
        }
        return loggingEventList.stream()
                .map(LoggingEvent::build)
                .collect(Collectors.toList());
    }
}
