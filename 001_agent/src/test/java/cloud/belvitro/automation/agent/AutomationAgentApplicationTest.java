/*
 * Boots the whole Spring context from the application.yml in the working directory, with
 * AgentEngine replaced by a Mockito mock so nothing registers with a broker. It then checks which
 * connection service, agent settings and root logback appender that file produces.
 */
package cloud.belvitro.automation.agent;

import static org.assertj.core.api.Assertions.assertThat;

import cloud.belvitro.automation.agent.common.service.CloudConnectionService;
import cloud.belvitro.automation.agent.common.service.belvitro.BelvitroCloudConnectionService;
import cloud.belvitro.automation.agent.config.AgentConfiguration;
import cloud.belvitro.automation.agent.logging.LoggerAppender;

import ch.qos.logback.classic.Logger;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;

/**
 * The agent's context as it starts from the shipped application.yml, without the engine that would
 * register with the broker.
 */
@SpringBootTest(properties = "spring.config.location=file:application.yml")
class AutomationAgentApplicationTest {

    @MockBean
    private AgentEngine agentEngine;

    @Autowired
    private CloudConnectionService cloudConnectionService;

    @Autowired
    private AgentConfiguration agentConfiguration;

    @Test
    void startsInAppKeyModeFromTheShippedConfigurationWithTheLogBufferRegistered() {
        // With the shipped file, the context picks BelvitroCloudConnectionService, which is what
        // the test name calls app-key mode.
        assertThat(cloudConnectionService).isInstanceOf(BelvitroCloudConnectionService.class);
        assertThat(agentConfiguration.getName()).isEqualTo("my-agent");
        assertThat(agentConfiguration.getConcurrentExecutions()).isEqualTo(5);
        assertThat(agentConfiguration.getVersion()).isNotBlank();
        // The cast to logback's Logger is needed because the SLF4J interface has no appender list.
        // It throws ClassCastException if a different logging backend is bound.
        Logger root = (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        assertThat(root.iteratorForAppenders()).toIterable().hasAtLeastOneElementOfType(LoggerAppender.class);
    }
}
