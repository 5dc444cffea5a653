package cloud.belvitro.automation.agent.connect.event;

import org.springframework.context.ApplicationEvent;

/**
 * {@link ApplicationEvent} triggered when an agent has to retrieve a new token.
 */
public class TokenRequestEvent extends ApplicationEvent {

    /**
     * ApplicationEvent stores the source; callers read it through getSource().
     */
    public TokenRequestEvent(Object source) {
        super(source);
    }
}
