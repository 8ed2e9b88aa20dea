package obritix.ftc_1_4.common.logic;

/**
 * Result of an operation as sent to the client: success, or the error code and
 * message of a failure.
 */
public class ResultMessage {

	public boolean success = false;

	public ErrorCode code;

	public String message;

	@Override
	public String toString() {
		return success ? "success" : String.format("failure %s: %s", code, message);
	}
}
