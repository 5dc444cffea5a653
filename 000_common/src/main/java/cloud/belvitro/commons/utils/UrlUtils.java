/*
 * Static check of whether a string is an http or https URL with a non-blank host.
 */
package cloud.belvitro.commons.utils;

import java.net.URL;

import org.apache.commons.lang3.StringUtils;

public class UrlUtils {

    private UrlUtils() {
    }

    /**
     * True for a well-formed http or https URL with a host.
     */
    public static boolean isValidUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return false;
        }
        try {
            URL parsed = new URL(url);
            // toURI adds a stricter syntax check that URL's constructor skips; for example, a
            // space in the path throws here, so the method returns false.
            parsed.toURI();
            return ("http".equals(parsed.getProtocol()) || "https".equals(parsed.getProtocol()))
                && StringUtils.isNotBlank(parsed.getHost());
        } catch (Exception e) {
            return false;
        }
    }
}
