/*
 * Binds the script list under connectors.remote-script.config and, through @Valid, validates each
 * ScriptConfig entry when the properties load.
 */
package cloud.belvitro.remotescript.config;

import java.util.Collections;
import java.util.List;

import javax.validation.Valid;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.annotation.Validated;

@Configuration
@Validated
@ConfigurationProperties(prefix = "connectors.remote-script.config")
public class RemoteScriptConfig {

    @Valid
    private List<ScriptConfig> scriptConfigs;

    public List<ScriptConfig> getScriptConfigs() {
        // An unset property leaves the field null; swapping in an unmodifiable empty list means
        // callers streaming it never see null.
        if(scriptConfigs == null) {
            scriptConfigs = Collections.emptyList();
        }
        return scriptConfigs;
    }

    public void setScriptConfigs(List<ScriptConfig> scriptConfigs) {
        this.scriptConfigs = scriptConfigs;
    }
}
