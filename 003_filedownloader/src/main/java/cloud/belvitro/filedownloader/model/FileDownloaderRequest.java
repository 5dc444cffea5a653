package cloud.belvitro.filedownloader.model;

/**
 * Task body of the file-downloader connector.
 */
public class FileDownloaderRequest {

    /**
     * Glob of the files or directories to read, relative to the agent's working directory.
     */
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
