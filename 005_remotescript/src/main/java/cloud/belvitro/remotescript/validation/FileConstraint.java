package cloud.belvitro.remotescript.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The value is the path of an existing script file of a type runnable on this OS (FileValidator).
 */
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = FileValidator.class)
public @interface FileConstraint {

    String message() default "The script file does not exist or is not a .sh file (.exe or .bat on Windows)";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
