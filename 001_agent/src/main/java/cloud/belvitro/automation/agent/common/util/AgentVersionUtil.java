/*
 * Reads version.txt from the classpath once, maps each line to one value and joins the values with
 * '/', caching the result in a static field for later calls.
 */
package cloud.belvitro.automation.agent.common.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

public class AgentVersionUtil {

  private static final Logger log = LoggerFactory.getLogger(AgentVersionUtil.class);
  /**
   * Stays null after a failed read, so the next call searches the classpath again.
   */
  private static String version;

  public static String getVersion() {
    if (version != null) {
      return version;
    }
    ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
    try {
      // Only the first match is read; if none is found, resources[0] throws and the method returns
      // null.
      Resource[] resources = resolver.getResources("classpath*:/version.txt");
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(resources[0].getInputStream()))) {
        // Lines "version=abcdef123" and "build=42" give "abcdef1/42".
        version = reader.lines()
            .map(AgentVersionUtil::buildVersion)
            .collect(Collectors.joining("/"));
        return version;
      }
    } catch (Exception e) {
      log.warn("Agent version file can not be found");
      return null;
    }
  }

  // Keeps the value after the last '='; "version" entries are cut to their first 7 characters
  private static String buildVersion(String property) {
    String element = property.substring(property.lastIndexOf('=') + 1);
    if (property.startsWith("version")) {
      // A value under 7 characters throws here, and getVersion turns that into a null result.
      return element.substring(0, 7);
    }
    return element;
  }
}
