package obritix.ftc_1_4.server;

/**
 * Helpers for the server's log and error messages.
 */
public final class ErrorMessages {

	/**
	 * @return the bytes in lower-case hex
	 */
	public static String hexString(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
