/*
 * Lazily loads proxy settings from a YAML file into a map and serves host, port, username and
 * password from it, decrypting the password through Vault when vault is enabled. Every getter goes
 * through the synchronized getSetting, which loads the map on its first successful call and keeps
 * it, so later edits to the file are not seen by the same instance. isProxyEnabled depends only on
 * a non-blank host, and subclasses supply the file path.
 */
package cloud.belvitro.agent.common.httpproxy.config;

import cloud.belvitro.commons.vault.Vault;
import cloud.belvitro.commons.vault.VaultConfiguration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP proxy settings read from the YAML file at getProxyConfigPath(): host, port and, optionally,
 * username and password (stored encrypted when vault is enabled). A blank path or a missing file
 * means no proxy. The file is read once, on first use.
 */
public abstract class HttpProxyConfigurationBase {

    private static final Logger log = LoggerFactory.getLogger(HttpProxyConfigurationBase.class);

    private final VaultConfiguration vaultConfiguration;

    /**
     * Null until the first load succeeds; if loadSettings throws, it stays null and the next
     * getter call tries again.
     */
    private Map<String, Object> settings;

    protected HttpProxyConfigurationBase(VaultConfiguration vaultConfiguration) {
        this.vaultConfiguration = vaultConfiguration;
    }

    public abstract String getProxyConfigPath();

    public boolean isProxyEnabled() {
        return StringUtils.isNotBlank(getHost());
    }

    public String getHost() {
        return getSetting("host");
    }

    /**
     * Throws NumberFormatException when port is missing (parseInt of null) or not an integer; a
     * YAML number such as 8080 arrives here as "8080" through toString.
     */
    public int getPort() {
        return Integer.parseInt(getSetting("port"));
    }

    public String getUsername() {
        return getSetting("username");
    }

    public String getPassword() {
        String password = getSetting("password");
        // Only a non-null password is decrypted; with vault disabled the stored text is returned
        // unchanged.
        if (password != null && vaultConfiguration.isEnabled()) {
            return Vault.decrypt(password, vaultConfiguration.getKey());
        }
        return password;
    }

    private synchronized String getSetting(String name) {
        if (settings == null) {
            settings = loadSettings();
        }
        Object value = settings.get(name);
        // YAML scalars may load as Integer, Boolean and so on; toString turns each into text.
        return value == null ? null : value.toString();
    }

    private Map<String, Object> loadSettings() {
        String path = getProxyConfigPath();
        if (StringUtils.isBlank(path)) {
            return new HashMap<>();
        }
        File file = new File(path);
        if (!file.exists()) {
            log.warn("HTTP proxy config not found: {}", path);
            return new HashMap<>();
        }
        try {
            Map<String, Object> loaded = new ObjectMapper(new YAMLFactory()).readValue(file, Map.class);
            // A document whose content is null makes readValue return null, so it becomes an empty
            // map like the no-file case.
            return loaded == null ? new HashMap<>() : loaded;
        } catch (IOException e) {
            // A file that exists but can't be read or parsed fails loudly instead of quietly
            // turning the proxy off.
            throw new IllegalStateException(String.format("Error reading HTTP proxy config %s", path), e);
        }
    }
}
