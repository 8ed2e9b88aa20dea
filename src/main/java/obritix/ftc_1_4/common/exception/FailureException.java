package obritix.ftc_1_4.common.exception;

/**
 * Thrown by a data channel provider when a file cannot be opened; its message goes to the client.
 */
public class FailureException extends Exception {

	public FailureException(String message) {
		super(message);
	}
}
