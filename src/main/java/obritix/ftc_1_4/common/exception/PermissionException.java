package obritix.ftc_1_4.common.exception;

/**
 * Thrown by a data channel provider when the requester may not open the file in the asked mode.
 */
public class PermissionException extends Exception {

	public PermissionException(String message) {
		super(message);
	}
}
