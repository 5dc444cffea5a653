package cloud.belvitro.automation.agent;

import cloud.belvitro.automation.agent.config.AgentInstallerConfigMigrator;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.retry.annotation.EnableRetry;

/**
 * Starts the agent from a working directory holding its application.yml. Settings of an installer
 * XML found there are first migrated into that file.
 */
@EnableRetry
@SpringBootApplication(scanBasePackages = "cloud.belvitro")
public class AutomationAgentApplication {

    public static final String INSTALLER_CONFIG_FILE = "agent-installer.xml";
    public static final String APP_CONFIG_FILE = "application.yml";

    public static void main(String[] args) {
        AgentInstallerConfigMigrator.tryToMigrate(INSTALLER_CONFIG_FILE, APP_CONFIG_FILE);
        SpringApplication.run(AutomationAgentApplication.class, args);
    }
}
