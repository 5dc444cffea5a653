/*
 * Checks at construction whether JCo can be used and, only if every check passed, creates the
 * RfcDestinationProvider that execution code gets through getDestinationProvider. The checks run
 * in order: the JCo class is probed on the classpath, then the native library is looked up in the
 * configured JCo path. Each failure adds a message to a shared error list instead of throwing.
 * Failures reported later by callers through addError join the same list, so hasErrors reflects
 * both setup and runtime loading problems.
 */
package cloud.belvitro.saprfc.system;

import cloud.belvitro.agent.common.loader.AgentLoaderProperties;
import cloud.belvitro.saprfc.exception.JCoLoadingException;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JCoLoader {

	private static final Logger log = LoggerFactory.getLogger(JCoLoader.class);
	private final AgentLoaderProperties loaderProperties;

	private final JCoNativeLibraryLoader jcoNativeLibraryLoader;
	private final List<String> errors = new ArrayList<>();
	private RfcDestinationProvider rfcDestinationProvider;

	@VisibleForTesting
	protected static String jcoClassProbe = "com.sap.conn.jco.JCo";

	public JCoLoader(final AgentLoaderProperties loaderProperties, final JCoNativeLibraryLoader jcoNativeLibraryLoader) {
		this.loaderProperties = loaderProperties;
		this.jcoNativeLibraryLoader = jcoNativeLibraryLoader;
		setUp();
	}

	/**
	 * Null when setup recorded errors before the provider was created, or when its creation
	 * failed.
	 */
	public synchronized RfcDestinationProvider getDestinationProvider() {
		return rfcDestinationProvider;
	}

	public boolean hasErrors(boolean shouldLog) {
		if (shouldLog && !errors.isEmpty()) {
			log.info("Execution Failed. JCo has not been loaded, please fix the following issues and then try again");
			errors.forEach(log::error);
		}
		return !errors.isEmpty();
	}

	public void addError(String errorMessage) {
		errors.add(errorMessage);
	}

	private void setUp() {
		try {
			log.info("Checking if sapjco3 is on the class path");
			loadClassProbe();
			log.info("Checking if the native JCo library has been provided");
			checkIfNativeLibraryExistsAndSetPath();
			// The provider is created only when both checks passed, since its constructor calls
			// into JCo.
			if (!hasErrors(false)) {
				log.info("Creating JCo destination provider");
				createDestinationProvider();
			}

			if (hasErrors(false)) {
				log.error("Failed to load JCo. SAP Automations will not be possible.");
			} else {
				log.info("JCo successfully loaded");
			}
		} catch (final Exception e) {
			log.error("Unexpected error {}", e.getMessage());
			errors.add(e.getMessage());
			log.error("Failed to load JCo. SAP Automations will not be possible.");
		}
	}

	private void loadClassProbe() {
		try {
			// Loaded with initialize set to false, so the probe checks presence without running
			// static initialisers.
			Class.forName(jcoClassProbe, false, getClass().getClassLoader());
		} catch (final ClassNotFoundException e) {
			try {
				addErrorAndLog(
					String.format(
						"SAP JCo not found on classpath, ensure 'sapjco3.jar' exists in '%s'",
						new File(loaderProperties.getJCoPath()).getCanonicalPath()
					)
				);
			} catch (IOException ioException) {
				log.debug("Error encountered when logging canonical path", ioException);
				addErrorAndLog(
					String.format(
						"SAP JCo not found on classpath, ensure 'sapjco3.jar' exists in '%s'",
						new File(loaderProperties.getJCoPath()).getAbsolutePath()
					)
				);
			}
		}
	}

	private void checkIfNativeLibraryExistsAndSetPath() {
		try {
			jcoNativeLibraryLoader.checkIfLibraryExistsAndSetPath(loaderProperties.getJCoPath());
		} catch (JCoLoadingException e) {
			addErrorAndLog(e.getMessage());
		}
	}

	private void createDestinationProvider() {
		try {
			rfcDestinationProvider = new RfcDestinationProvider(new SapDestinationManager());
		} catch (final ExceptionInInitializerError e) {
			addErrorAndLog(e.getMessage());
		}
	}

	private void addErrorAndLog(String errorMessage) {
		log.error(errorMessage);
		errors.add(errorMessage);
	}

	@VisibleForTesting
	protected int getErrorsSize() {
		return errors.size();
	}
}
