/*
 * Checks that the platform-specific JCo native library file exists in a given directory and, if it
 * does, points java.library.path at that directory. The file name is chosen from the OS flags in
 * the order Windows, Linux, macOS. An unsupported OS or a missing file is reported as
 * JCoLoadingException. The bean exists only when connectors.sap-rfc.enabled is true.
 */
package cloud.belvitro.saprfc.system;

import cloud.belvitro.saprfc.exception.JCoLoadingException;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(prefix = "connectors.sap-rfc", name = "enabled", havingValue = "true")
public class JCoNativeLibraryLoader {

	private static final Logger log = LoggerFactory.getLogger(JCoNativeLibraryLoader.class);

	@VisibleForTesting
	protected boolean isWindows = SystemUtils.IS_OS_WINDOWS;

	@VisibleForTesting
	protected boolean isLinux = SystemUtils.IS_OS_LINUX;

	@VisibleForTesting
	protected boolean isMacOs = SystemUtils.IS_OS_MAC;

	private static final String MAC_LIB = "libsapjco3.dylib";
	private static final String WINDOWS_LIB = "sapjco3.dll";
	private static final String LINUX_LIB = "libsapjco3.so";

	public void checkIfLibraryExistsAndSetPath(String jCoLoaderPath) throws JCoLoadingException {
		log.info("Loading native SAP library..");
		final String expectedLibName = getExpectedLibName();

		final File libDir = new File(jCoLoaderPath);
		final File expectedLibFile = new File(libDir, expectedLibName);

		log.info("Checking if JCo native library '{}' exists", expectedLibFile);
		// The message prefers the canonical path; if resolving it fails with IOException, the
		// absolute path is used instead, so the same exception type is thrown either way.
		if (!expectedLibFile.exists()) {
			try {
				throw new JCoLoadingException(
					String.format(
						"SAP JCo native library not found in: '%s'",
						expectedLibFile.getCanonicalPath()
					)
				);
			} catch (IOException e) {
				log.debug("Encountered error when logging canonical path", e);
				throw new JCoLoadingException(
					String.format(
						"SAP JCo native library not found in '%s'",
						expectedLibFile.getAbsolutePath()
					)
				);
			}
		}
		// Replaces any existing java.library.path value with the directory itself, not the library
		// file.
		System.setProperty("java.library.path", libDir.getAbsolutePath());
		log.info("Java library path set to '{}'", libDir.getAbsolutePath());
	}

	private String getExpectedLibName() throws JCoLoadingException {
		if (isWindows) {
			log.info("Windows detected");
			return WINDOWS_LIB;
		} else if (isLinux) {
			log.info("Linux detected");
			return LINUX_LIB;
		} else if (isMacOs) {
			log.info("macOS detected");
			return MAC_LIB;
		} else {
			throw new JCoLoadingException("Unsupported operating system for SAP JCo native library: " + SystemUtils.OS_NAME);
		}
	}
}
