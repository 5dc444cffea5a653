/*
 * Bean Validation check for strings annotated with URLConstraint. A value passes when UrlUtils
 * accepts it and its host appears in the allow-list from HttpDomainWhitelistingConfig. An empty
 * list with no malformed entries allows any host.
 */
package cloud.belvitro.http.validation;

import cloud.belvitro.commons.utils.UrlUtils;
import cloud.belvitro.http.model.HttpDomainWhitelistingConfig;

import java.net.URL;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URLValidator implements ConstraintValidator<URLConstraint, String> {

    private static final Logger log = LoggerFactory.getLogger(URLValidator.class);

    private final HttpDomainWhitelistingConfig httpDomainWhitelistingConfig;

    public URLValidator(HttpDomainWhitelistingConfig httpDomainWhitelistingConfig) {
        this.httpDomainWhitelistingConfig = httpDomainWhitelistingConfig;
    }

    @Override
    public boolean isValid(String url, ConstraintValidatorContext constraintValidatorContext) {
        if (!UrlUtils.isValidUrl(url)) {
            return false;
        }

        // If every configured entry was malformed, the list is empty but the flag is set, so this
        // shortcut is skipped and every URL is rejected below.
        if (httpDomainWhitelistingConfig.getWhitelistedDomains().isEmpty() && !httpDomainWhitelistingConfig.hasInvalidDomains()) {
            return true;
        }

        if (httpDomainWhitelistingConfig.hasInvalidDomains()) {
            log.warn("Provided whitelisted domains on application.yml have incorrect format");
        }

        try {
            String domain = new URL(url).getHost();
            // Hosts must match exactly, so "sub.example.com" is rejected when only "example.com"
            // is listed.
            return httpDomainWhitelistingConfig.getWhitelistedDomains().contains(domain);
        } catch (Exception e) {
            // Any failure to extract the host rejects the value rather than letting it through.
            log.error("URL validation failed: ", e);
            return false;
        }
    }
}
