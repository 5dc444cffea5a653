// Stand-in for the password SDK's entry point and the vault behind it: secrets are read from a
// properties file named by the system property "javapasswordsdk.vault", for example
//   app.AgentApp=Payments,Shared            (the safes an application id may read)
//   object.Payments/Root/db-password=s3cr3t (object.<Safe>/<Folder>/<Object>=<content>)
// A request without Folder looks in the folder "Root".
package javapasswordsdk;

import javapasswordsdk.exceptions.PSDKException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

public class PasswordSDK {

    public static final String VAULT_PROPERTY = "javapasswordsdk.vault";

    private static final String DEFAULT_FOLDER = "Root";

    private PasswordSDK() {
    }

    /**
     * Reads the vault file on every call, so edits to it apply to the next request.
     */
    public static PSDKPassword getPassword(PSDKPasswordRequest request) throws PSDKException {
        Properties vault = readVault();
        String appId = required(request.getAppId(), "AppID");
        String safe = required(request.getSafe(), "Safe");
        String object = required(request.getObject(), "Object");
        String folder = isBlank(request.getFolder()) ? DEFAULT_FOLDER : request.getFolder();

        String allowedSafes = vault.getProperty("app." + appId);
        if (allowedSafes == null) {
            throw new PSDKException(String.format("Application is not allowed by the vault [AppID=%s]", appId));
        }
        if (Arrays.stream(allowedSafes.split(",")).map(String::trim).noneMatch(safe::equals)) {
            throw new PSDKException(String.format("Application may not read the safe [AppID=%s;Safe=%s]", appId, safe));
        }
        String content = vault.getProperty("object." + safe + "/" + folder + "/" + object);
        if (content == null) {
            throw new PSDKException(String.format("Password object not found [AppID=%s;Safe=%s;Folder=%s;Object=%s]",
                                                  appId, safe, folder, object));
        }
        return new PSDKPassword(content, Map.of("Safe", safe,
                                                "Folder", folder,
                                                "Object", object,
                                                "PasswordChangeInProcess", "false"));
    }

    private static Properties readVault() throws PSDKException {
        String path = System.getProperty(VAULT_PROPERTY);
        if (isBlank(path)) {
            throw new PSDKException(String.format("No vault file set: start with -D%s=<file>", VAULT_PROPERTY));
        }
        Properties vault = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            vault.load(in);
        } catch (IOException e) {
            throw new PSDKException(String.format("Can't read vault file %s: %s", path, e));
        }
        return vault;
    }

    private static String required(String value, String name) throws PSDKException {
        if (isBlank(value)) {
            throw new PSDKException(String.format("Missing mandatory parameter %s", name));
        }
        return value;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
