/*
 * Supplies the HTTP proxy configuration path for HttpProxyConfigurationBase. It prefers
 * belvitro.internal-proxy-config-path and falls back to make.internal-proxy-config-path when the
 * first is empty.
 */
package cloud.belvitro.automation.agent.httpproxy.config;

import cloud.belvitro.agent.common.httpproxy.config.HttpProxyConfigurationBase;
import cloud.belvitro.commons.vault.VaultConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Get configuration for HTTP Proxy with precedence:
 * - on-premise + agency (belvitro.internal-proxy-config-path)
 * - agency only (make.internal-proxy-config-path), used when the former is empty
 */
@Component
public class ExternalHttpProxyConfiguration extends HttpProxyConfigurationBase {

    private static final Logger log = LoggerFactory.getLogger(ExternalHttpProxyConfiguration.class);


    /**
     * The trailing colon defaults both properties to an empty string, so startup does not fail
     * when they are unset.
     */
    @Value("${make.internal-proxy-config-path:}")
    private String proxyConfigPathForMake;

    @Value("${belvitro.internal-proxy-config-path:}")
    private String proxyConfigPath;

    public ExternalHttpProxyConfiguration(VaultConfiguration vaultConfiguration) {
        super(vaultConfiguration);
    }

    public String getProxyConfigPath() {
        // StringUtils.isEmpty treats null and "" alike; when both properties are unset, the empty
        // make value is returned.
        if (StringUtils.isEmpty(proxyConfigPath)) {
            return proxyConfigPathForMake;
        }
        return proxyConfigPath;
    }
}
