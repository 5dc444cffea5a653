package cloud.belvitro.remotescript.config;

import cloud.belvitro.remotescript.validation.FileConstraint;

/**
 * One runnable script: the name tasks use and the path of its file.
 */
public class ScriptConfig {

    private String name;

    @FileConstraint
    private String path;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
