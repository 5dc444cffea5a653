package cloud.belvitro.commons.exception;

/**
 * Thrown where a code path is deliberately not implemented.
 */
public class NotImplementedException extends RuntimeException {
}
