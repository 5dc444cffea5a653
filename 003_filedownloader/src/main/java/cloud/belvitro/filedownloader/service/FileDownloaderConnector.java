/*
 * Treats a requested path as a glob, walks the working directory, keeps entries that match it and
 * lie under a configured whitelisted path, and returns the UTF-8 lines of the kept files joined by
 * newlines. execute refuses with 403 before any walk when no whitelist is configured.
 * downloadContentFromFiles drops matches whose ancestor also matched, answers 404 when nothing
 * remains and 400 with the exception message on any failure, including a
 * FailedReadingFileException thrown by readLinesFromFiles.
 */
package cloud.belvitro.filedownloader.service;

import cloud.belvitro.agent.common.connector.ConnectorBase;
import cloud.belvitro.filedownloader.config.FileDownloaderConfig;
import cloud.belvitro.filedownloader.exception.FailedReadingFileException;
import cloud.belvitro.filedownloader.model.FileDownloaderRequest;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Content loader from file to plain text.
 */
@Service("file-downloader")
@ConditionalOnProperty(prefix = "connectors.file-downloader", name = "enabled", havingValue = "true")
public class FileDownloaderConnector extends ConnectorBase<FileDownloaderRequest> {

    private static final Logger log = LoggerFactory.getLogger(FileDownloaderConnector.class);

    private static final String WHITELISTING_GUIDE =
        "To whitelist, add the full path or only the parent directory " +
            "to the 'connectors.file-downloader.config.paths' configuration in the application.yml. " +
            "Restart is necessary after changing the configuration.";

    private final FileDownloaderConfig fileDownloaderConfig;

    public FileDownloaderConnector(final FileDownloaderConfig fileDownloaderConfig) {
        this.fileDownloaderConfig = fileDownloaderConfig;
    }

    @Override
    protected ResponseEntity<String> execute(final FileDownloaderRequest fileDownloaderRequest) {
        // An empty whitelist could never pass verifyPath, so this answers 403 at once instead of
        // walking the tree only to reject every entry.
        if (fileDownloaderConfig.getPaths().isEmpty()) {
            log.info("No paths have been whitelisted. {}", WHITELISTING_GUIDE);
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }

        // Paths.get runs outside the try below, so an InvalidPathException from an illegal request
        // path propagates out of execute rather than becoming a 400.
        final Path filePath = Paths.get(fileDownloaderRequest.getPath());
        return downloadContentFromFiles(filePath);

    }

    /**
     * Downloads contents from the files matching the path.
     *
     * @param path A glob path to the files or directories.
     * @return the joined lines of all matching files
     */
    private ResponseEntity<String> downloadContentFromFiles(final Path path) {
        final List<String> fileContent = new ArrayList<>();

        // The walk starts at the working directory and yields relative paths such as "logs/a.txt",
        // so both the glob and the whitelist prefixes are compared against paths relative to it;
        // symbolic links are not followed.
        try (final Stream<Path> fileStreams = Files.walk(Paths.get(""))) {
            // On Windows the separators are turned into forward slashes because a backslash is an
            // escape character in glob syntax.
            final PathMatcher pathMatcher = FileSystems.getDefault()
                .getPathMatcher(String.format("glob:%s",
                    SystemUtils.IS_OS_WINDOWS ? StringUtils.replace(path.toString(), File.separator, "/") : path));
            final List<File> files = fileStreams
                .filter(filePath -> pathMatcher.matches(filePath)
                    && verifyPath(filePath.normalize(), fileDownloaderConfig.getPaths()))
                .map(Path::toFile)
                .collect(Collectors.toList());
            // A match under a matched directory is read once, with that directory.
            final Set<File> matched = new HashSet<>(files);
            // Example: if "logs" and "logs/a.txt" both match, the file's parent "logs" is in the
            // set, so the file is removed and read only once, through the directory.
            files.removeIf(file -> Stream.iterate(file.getParentFile(), Objects::nonNull, File::getParentFile)
                .anyMatch(matched::contains));
            if (files.isEmpty()) {
                log.info(String.format("No files found for: %s.", path));
                return ResponseEntity.notFound().build();
            }

            //Read the content from the files
            readLinesFromFiles(files, fileContent);
        } catch (final Exception exception) {
            // Catches walk I/O errors and FailedReadingFileException alike, so lines already
            // collected are discarded and only the message is returned.
            log.error("Something went wrong while downloading files. " + exception);
            return ResponseEntity.badRequest().body(exception.getMessage());
        }

        log.info("Content has been downloaded successfully!");
        return ResponseEntity.ok(String.join("\n", fileContent));
    }

    /**
     * Reads all the files, sorted alphabetically, and adds their lines to the given list.
     *
     * @param files       - The list of all files from path
     * @param fileContent - The list the lines are added to
     */
    private void readLinesFromFiles(final List<File> files, final List<String> fileContent) {
        // Sorting gives a repeatable output order; each recursive call sorts its own directory
        // listing, so the order holds at every level.
        Collections.sort(files);
        for (final File file : files) {
            try {
                if (file.isDirectory()) {
                    // Entries under a matched directory are read without glob or whitelist checks.
                    readLinesFromFiles(Lists.newArrayList(file.listFiles((dir, name) -> true)), fileContent);
                } else {
                    // Each file is read whole into memory; bytes that are not valid UTF-8 raise an
                    // IOException and end the whole download.
                    fileContent.addAll(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
                }
            } catch (final IOException exception) {
                log.error("Something went wrong while reading file " + file.getName());
                throw new FailedReadingFileException(file.getPath(), exception);
            }
        }
    }

    /**
     * Path.startsWith compares whole name elements, so a whitelisted "data" admits "data/x" but
     * not "database"; a warning is logged for each walked entry that is rejected.
     */
    private boolean verifyPath(final Path child, final List<String> filePaths) {
        final boolean isWhiteListed = filePaths.stream().anyMatch(parentText -> {
            final Path parent = Paths.get(parentText).normalize();
            return child.startsWith(parent);
        });

        if (!isWhiteListed) {
            log.warn("Path '{}' is not whitelisted. {}", child, WHITELISTING_GUIDE);
        }

        return isWhiteListed;
    }
}
