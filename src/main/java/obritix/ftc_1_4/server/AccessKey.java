package obritix.ftc_1_4.server;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Key that a client presents to claim a pending channel request. Two keys with
 * the same bytes are equal.
 */
public final class AccessKey {

	private static final SecureRandom random = new SecureRandom();

	private final byte[] bytes;

	/**
	 * Creates a new random key of 16 bytes.
	 */
	public AccessKey() {
		this.bytes = new byte[16];
		random.nextBytes(bytes);
	}

	public AccessKey(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof AccessKey)
				&& Arrays.equals(bytes, ((AccessKey) obj).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	@Override
	public String toString() {
		return ErrorMessages.hexString(bytes);
	}
}
