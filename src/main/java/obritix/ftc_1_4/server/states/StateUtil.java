package obritix.ftc_1_4.server.states;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import obritix.ftc_1_4.common.logic.ResultMessage;
import obritix.ftc_1_4.utils.Utils;

/**
 * Helpers shared by the states.
 */
public final class StateUtil {

	/**
	 * Puts the result at the buffer's position and sets the limit just after
	 * it: one byte, 1 for success and 0 for failure; on failure then the int
	 * error code, the int length of the message's bytes and those bytes.
	 */
	public static void writeResultMessage(ByteBuffer buffer,
			ResultMessage result) throws UnsupportedEncodingException {
		buffer.limit(buffer.capacity());
		buffer.put((byte) (result.success ? 1 : 0));
		if (!result.success) {
			final byte[] message = (result.message != null) ? result.message
					.getBytes(Utils.CHARSET_ENCODING) : new byte[0];
			buffer.putInt(result.code.getCode());
			buffer.putInt(message.length);
			buffer.put(message);
		}
		buffer.limit(buffer.position());
	}
}
