/*
 * Holds the host allow-list bound from the connectors.http properties, and exists only when
 * connectors.http.enabled is "true". The setter reduces each configured URL to its host and raises
 * a flag when any entry fails to parse. URLValidator reads both the list and the flag.
 */
package cloud.belvitro.http.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "connectors.http")
@ConditionalOnProperty(prefix = "connectors.http", name = "enabled", havingValue = "true")
public class HttpDomainWhitelistingConfig {

    private static final Logger log = LoggerFactory.getLogger(HttpDomainWhitelistingConfig.class);

    /**
     * Defaults to an empty list when whitelisted-domains is not set.
     */
    @Value("${whitelisted-domains:}")
    private List<String> whitelistedDomains = new ArrayList<>();

    /**
     * Set once any configured entry is malformed and never cleared, so one bad entry stays visible
     * to URLValidator even when others parsed.
     */
    private boolean invalidDomains;

    public boolean hasInvalidDomains() {
        return invalidDomains;
    }

    /**
     * Null is replaced with an empty list so callers can call isEmpty or contains without a null
     * check.
     */
    public List<String> getWhitelistedDomains() {
        if (whitelistedDomains == null) {
            whitelistedDomains = new ArrayList<>();
        }
        return whitelistedDomains;
    }

    public void setWhitelistedDomains(List<String> whitelistedDomains) {
        if (whitelistedDomains == null) {
            return;
        }
        // Only the host part of each configured URL is kept
        whitelistedDomains.forEach(domain -> {
            try {
                this.whitelistedDomains.add(new URL(domain).getHost());
            } catch (MalformedURLException e) {
                // The malformed entry is skipped and the remaining entries are still processed.
                log.error(String.format("%s : has incorrect format: %s", domain, e.getMessage()));
                log.debug("Error details: ",  e);
                invalidDomains = true;
            }
        });
    }

}
