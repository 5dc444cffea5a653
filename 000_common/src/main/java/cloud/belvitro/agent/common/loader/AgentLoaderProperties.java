package cloud.belvitro.agent.common.loader;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Folders of outside jars, bound from the "agent.loader" prefix. The launcher's loader.path
 * (loader.properties) must include the same folders, or their jars are not on the classpath.
 */
@Configuration
@ConfigurationProperties(prefix = "agent.loader")
public class AgentLoaderProperties {

    /**
     * Folder of sapjco3.jar and the JCo native library, relative to the working directory. Bound
     * from agent.loader.jco-path: the bean property of getJCoPath is "JCoPath", and Boot matches
     * its dashed form ignoring dashes and case.
     */
    private String jCoPath = "lib/jco";

    public String getJCoPath() {
        return jCoPath;
    }

    public void setJCoPath(String jCoPath) {
        this.jCoPath = jCoPath;
    }
}
