package cloud.belvitro.filedownloader.exception;

/**
 * Represents a failed scenario when reading files.
 */
public class FailedReadingFileException extends RuntimeException {

    /**
     * Unchecked, so it escapes the recursive reader; its message becomes the response body.
     */
    public FailedReadingFileException(final String path, final Throwable cause) {
        super(String.format("Error reading file %s.", path), cause);
    }
}
