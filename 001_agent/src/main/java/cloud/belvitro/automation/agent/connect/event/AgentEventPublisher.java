/*
 * Wraps Spring's ApplicationEventPublisher so any caller can ask for a fresh token by publishing a
 * TokenRequestEvent. The event's source is this publisher, and listeners such as
 * AgentConnectionService react to it.
 */
package cloud.belvitro.automation.agent.connect.event;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Publish applicationEvents for the Agent.
 */
@Component
public class AgentEventPublisher {

    private ApplicationEventPublisher applicationEventPublisher;

    public AgentEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * Publishes event of type {@link TokenRequestEvent}
     */
    public void publishTokenRequestEvent() {
        // Listeners for TokenRequestEvent run from this call; an async listener lets it return
        // before the token arrives.
        applicationEventPublisher.publishEvent(new TokenRequestEvent(this));
    }
}
