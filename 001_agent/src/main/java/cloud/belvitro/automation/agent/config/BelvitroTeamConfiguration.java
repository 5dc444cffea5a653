/*
 * Binds the team login settings and derives the team's base URL from them.
 */
package cloud.belvitro.automation.agent.config;

import javax.validation.constraints.NotEmpty;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.annotation.Validated;

/**
 * Created only when belvitro.authentication.app-key is set; teamDomain and env must then be
 * non-empty.
 */
@Configuration
@Validated
@ConfigurationProperties(prefix = "belvitro.authentication")
@ConditionalOnProperty(prefix = "belvitro.authentication", name = "app-key")
public class BelvitroTeamConfiguration {

  private String appKey;

  @NotEmpty
  private String teamDomain;

  @NotEmpty
  private String env;

  /**
   * Kept as text and appended verbatim after a colon; a blank port leaves the URL without one.
   */
  private String port;

  private String protocol;

  public String getTeamUrl() {
    // Because teamDomain and env are validated, neither of those host parts is empty once the bean
    // is bound.
    String teamUrl = String.format("%s://%s.%s.belvitro.cloud", getProtocol(), getTeamDomain(), getEnv());
    if (StringUtils.isNotBlank(port)) {
      teamUrl += String.format(":%s", port);
    }
    return teamUrl;
  }

  public String getProtocol() {
    // A blank or absent protocol falls back to "https"; any other text is used as given.
    return StringUtils.isBlank(protocol) ? "https" : protocol;
  }

  public String getAppKey() {
    return appKey;
  }

  public String getTeamDomain() {
    return teamDomain;
  }

  public String getEnv() {
    return env;
  }

  public String getPort() {
    return port;
  }

  public void setAppKey(String appKey) {
    this.appKey = appKey;
  }

  public void setTeamDomain(String teamDomain) {
    this.teamDomain = teamDomain;
  }

  public void setEnv(String env) {
    this.env = env;
  }

  public void setPort(String port) {
    this.port = port;
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }
}
