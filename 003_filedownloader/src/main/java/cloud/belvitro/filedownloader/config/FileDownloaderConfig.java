package cloud.belvitro.filedownloader.config;

import java.util.Collections;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Holds the Whitelisted paths.
 */
@Configuration
@ConfigurationProperties(prefix = "connectors.file-downloader.config")
public class FileDownloaderConfig {

    private List<String> paths;

    /**
     * Returns a list of whitelisted file paths or directories to search for files.
     */
    public List<String> getPaths() {
        // A missing property leaves paths null; an empty list lets the connector treat that as no
        // whitelist and refuse every request.
        if (paths == null) {
            return Collections.emptyList();
        }
        return paths;
    }

    /**
     * Sets a list of whitelisted file paths or directories to search for files.
     *
     * @param paths whitelisted file paths or directories to search for files
     */
    public void setPaths(final List<String> paths) {
        this.paths = paths;
    }
}
