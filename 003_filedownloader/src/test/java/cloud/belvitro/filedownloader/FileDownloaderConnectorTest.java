/*
 * Checks how the file-downloader connector turns a glob into the joined text of the matching
 * files, limited by a whitelist of folders. The fixture files are written once, before any test,
 * under target/fd-test: two .txt files created out of name order, one .log file, and a sibling
 * folder whose name starts with data. One test uses the Spring bean configured by the class
 * properties. The parameterised test builds connectors directly with each whitelist, so no context
 * setting affects it.
 */
package cloud.belvitro.filedownloader;

import static org.assertj.core.api.Assertions.assertThat;

import cloud.belvitro.agent.common.connector.ConnectorBase;
import cloud.belvitro.filedownloader.config.FileDownloaderConfig;
import cloud.belvitro.filedownloader.model.FileDownloaderRequest;
import cloud.belvitro.filedownloader.service.FileDownloaderConnector;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.http.ResponseEntity;

// The connector walks the working directory (the module folder under Maven), so paths are relative.
@SpringBootTest(properties = {"connectors.file-downloader.enabled=true",
    "connectors.file-downloader.config.paths=target/fd-test/data"})
class FileDownloaderConnectorTest {

    // Gives @SpringBootTest a configuration to start from, so the context scans this package for
    // the connector.
    @SpringBootApplication
    static class TestApplication {
    }

    @Autowired
    private ApplicationContext context;

    @BeforeAll
    static void createFiles() throws IOException {
        // b.txt is written before a.txt, so the expected body shows name order rather than
        // creation order.
        Path data = Files.createDirectories(Path.of("target/fd-test/data"));
        Files.writeString(data.resolve("b.txt"), "b1\n");
        Files.writeString(data.resolve("a.txt"), "a1\na2\n");
        Files.writeString(data.resolve("c.log"), "c1\n");
        Files.writeString(Files.createDirectories(Path.of("target/fd-test/database")).resolve("d.txt"), "d1\n");
    }

    private static FileDownloaderRequest request(String path) {
        return new ObjectMapper().convertValue(Map.of("path", path), FileDownloaderRequest.class);
    }

    @Test
    void joinsLinesOfWhitelistedFilesMatchingTheGlobInNameOrder() {
        // The bean is fetched by the name file-downloader and must be a CGLIB proxy rather than
        // the plain class.
        ConnectorBase connector = context.getBean("file-downloader", ConnectorBase.class);
        assertThat(AopUtils.isCglibProxy(connector)).isTrue();

        ResponseEntity<?> response = (ResponseEntity<?>) connector.apply(request("target/fd-test/data/*.txt"));

        assertThat(response.getStatusCodeValue()).isEqualTo(200);
        // The two lines of a.txt come before the line of b.txt, joined by newlines with no
        // trailing one, and *.txt leaves c.log out.
        assertThat(response.getBody()).isEqualTo("a1\na2\nb1");
    }

    // Columns: glob, whitelisted folder (empty means none), expected status, and expected lines
    // separated by spaces (empty means a null body). With no whitelist the answer is 403, while a
    // match outside a non-empty whitelist gives 404.
    @ParameterizedTest
    @CsvSource({
        // matched, but only a folder sharing a name prefix is whitelisted
        "target/fd-test/database/*.txt, target/fd-test/data, 404, ",
        "target/fd-test/data/*.txt, , 403, ",
        // a matched folder is read whole
        "target/fd-test/data, target/fd-test, 200, a1 a2 b1 c1",
        // the files of a matched folder are read once, though the glob matches them too
        "target/fd-test/**, target/fd-test, 200, a1 a2 b1 c1 d1",
    })
    void globAndWhitelist(String glob, String whitelist, int status, String lines) {
        FileDownloaderConfig config = new FileDownloaderConfig();
        config.setPaths(whitelist == null ? List.of() : List.of(whitelist));

        ResponseEntity<?> response = (ResponseEntity<?>) new FileDownloaderConnector(config).apply(request(glob));

        assertThat(response.getStatusCodeValue()).isEqualTo(status);
        // Spaces become newlines, so "a1 a2 b1 c1" stands for four lines.
        assertThat(response.getBody()).isEqualTo(lines == null ? null : lines.replace(' ', '\n'));
    }
}
