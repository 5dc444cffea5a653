/*
 * Registers a plain Jackson ObjectMapper bean, which the connector service uses to convert task
 * bodies into connector request classes.
 */
package cloud.belvitro.automation.agent;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AutomationAgentConfiguration {

    @Bean
    public ObjectMapper agentObjectMapper() {
        return new ObjectMapper();
    }
}
