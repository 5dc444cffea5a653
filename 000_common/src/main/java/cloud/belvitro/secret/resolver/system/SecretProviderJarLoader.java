package cloud.belvitro.secret.resolver.system;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks once, at construction, that a secret provider's SDK is on the classpath by loading a
 * class probe. A failure is recorded as an error naming the jar and the folder where it is
 * expected, instead of thrown.
 */
public class SecretProviderJarLoader {

    private static final Logger log = LoggerFactory.getLogger(SecretProviderJarLoader.class);

    private final List<String> errors = new ArrayList<>();

    public SecretProviderJarLoader(SecretProviderLoaderProperties loaderProperties,
                                   String classProbe,
                                   String providerName,
                                   String jarName) {
        log.info("Checking if {} is on the class path", jarName);
        try {
            // Passing false checks that the class is present without running its static
            // initializers.
            Class.forName(classProbe, false, getClass().getClassLoader());
            log.info("{} SDK successfully loaded", providerName);
        } catch (ClassNotFoundException e) {
            String error = String.format("%s SDK not found on classpath, ensure '%s' exists in '%s'",
                                         providerName, jarName, folderPath(loaderProperties.getSecretProvidersPath()));
            log.error(error);
            errors.add(error);
            log.error("Failed to load {} SDK. Secrets of this provider can't be resolved.", providerName);
        }
    }

    /**
     * Nothing clears errors, so once a failure is recorded this returns true for the loader's
     * lifetime. Passing false checks without logging.
     */
    public boolean hasErrors(boolean shouldLog) {
        if (shouldLog && !errors.isEmpty()) {
            log.info("Execution Failed. Secret provider SDK has not been loaded, please fix the following issues and then try again");
            errors.forEach(log::error);
        }
        return !errors.isEmpty();
    }

    private static String folderPath(String folder) {
        try {
            return new File(folder).getCanonicalPath();
        } catch (IOException e) {
            log.debug("Error encountered when logging canonical path", e);
            return new File(folder).getAbsolutePath();
        }
    }
}
