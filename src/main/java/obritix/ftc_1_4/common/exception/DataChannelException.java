package obritix.ftc_1_4.common.exception;

/**
 * Thrown by an {@link obritix.ftc_1_4.common.IDataChannel} when an operation on its data fails.
 */
public class DataChannelException extends Exception {

	public DataChannelException(String message) {
		super(message);
	}
}
