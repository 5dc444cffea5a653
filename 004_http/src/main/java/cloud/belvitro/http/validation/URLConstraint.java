package cloud.belvitro.http.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The value is a valid http(s) URL whose host is whitelisted in connectors.http.whitelisted-domains
 * (any host when none is configured). URLValidator takes the whitelist in its constructor, so it
 * is created by Spring's constraint validator factory.
 */
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = URLValidator.class)
public @interface URLConstraint {

    String message() default "The URL is malformed or its domain is not whitelisted in 'connectors.http.whitelisted-domains'";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
