// Stand-in for the password SDK's request: which object of which safe an application asks for.
package javapasswordsdk;

public class PSDKPasswordRequest {

    private String appId;

    private String safe;

    private String folder;

    private String object;

    private String reason;

    public void setAppID(String appId) {
        this.appId = appId;
    }

    public void setSafe(String safe) {
        this.safe = safe;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void setObject(String object) {
        this.object = object;
    }

    /**
     * Why the application asks; the stand-in vault keeps no audit trail, so it is only held.
     */
    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * The stand-in vault never changes a password, so no request is ever failed for it.
     */
    public void setFailRequestOnPasswordChange(boolean failRequestOnPasswordChange) {
        // nothing to do
    }

    String getAppId() {
        return appId;
    }

    String getSafe() {
        return safe;
    }

    String getFolder() {
        return folder;
    }

    String getObject() {
        return object;
    }
}
