package obritix.ftc_1_4.common.logic;

/**
 * Error codes sent to the client in a failed {@link ResultMessage}.
 */
public enum ErrorCode {

	FAILURE(1), FILE_NOT_FOUND(2), NO_PERMISSION(3), UNSUPPORTED_OPERATION(4), END_OF_FILE(5),
	INVALID_KEY(6), MAX_CLIENTS_REACHED(7);

	/**
	 * The value that goes on the wire.
	 */
	private final int code;

	private ErrorCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
