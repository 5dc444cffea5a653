package cloud.belvitro.remotescript.validation;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * Accepts a path only if it is non-empty, exists, and has an extension allowed on the current OS.
 */
public class FileValidator implements ConstraintValidator<FileConstraint, String> {

    private static final List<String> WINDOWS_SUPPORTED_FILE_FORMATS = Arrays.asList("exe", "bat");
    private static final List<String> UNIX_SUPPORTED_FILE_FORMATS = Collections.singletonList("sh");

    @Override
	public boolean isValid(String value, ConstraintValidatorContext context) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        File file = new File(value);
        if (!file.exists()) {
            return false;
        }
        // The extension check is case-sensitive, so "RUN.SH" fails on Unix.
        String fileFormat = FilenameUtils.getExtension(value);
        if (SystemUtils.IS_OS_WINDOWS) {
            return WINDOWS_SUPPORTED_FILE_FORMATS.contains(fileFormat);
        } else {
            return UNIX_SUPPORTED_FILE_FORMATS.contains(fileFormat);
        }
	}
}
