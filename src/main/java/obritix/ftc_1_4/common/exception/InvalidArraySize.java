package obritix.ftc_1_4.common.exception;

/**
 * Thrown when an array is longer than the protocol allows, such as a fileId over 255 bytes.
 */
public class InvalidArraySize extends Exception {

	public InvalidArraySize(String message) {
		super(message);
	}
}
