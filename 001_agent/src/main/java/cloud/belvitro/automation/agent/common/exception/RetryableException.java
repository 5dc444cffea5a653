/*
 * Unchecked marker exception with no message or cause of its own.
 */
package cloud.belvitro.automation.agent.common.exception;

public class RetryableException extends RuntimeException {
}
