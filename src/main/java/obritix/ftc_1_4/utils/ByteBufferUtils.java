package obritix.ftc_1_4.utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import obritix.ftc_1_4.common.logic.PrimitiveTypeSize;

/**
 * Class responsible for providing utility methods for writting
 * and reading basic java types using a channel.
 */
public final class ByteBufferUtils {

	/**
	 * Reads a long of the channel.
	 * 
	 * @param buffer
	 *            byte buffer used for reading.
	 * @param channel
	 *            input channel.
	 * @return a long read of the channel.
	 * @throws IOException
	 *             if it was not possible to finish the requested operation.
	 */
	public static long readLong(ByteBuffer buffer, ReadableByteChannel channel)
			throws IOException {

		int nbytes = 0;

		// Capping the limit at the value's size keeps the read from taking bytes that belong to
		// whatever follows in the stream. The buffer is expected to be cleared, with position 0,
		// on entry.
		buffer.limit(PrimitiveTypeSize.LONG.getSize());

		try {
			do {
				nbytes = channel.read(buffer);
			} while (nbytes != -1 && buffer.hasRemaining());

			// The stream ended before all bytes arrived. The -1 returned here is also a valid
			// long, so callers cannot tell it apart from a decoded -1.
			if (buffer.hasRemaining()) {
				return -1;
			}
			buffer.flip();
			return buffer.getLong();
		} finally {
			// Runs on every exit, including an exception, so the same buffer is ready for the next
			// call.
			buffer.clear();
		}
	}

	/**
	 * Reads a int of the channel.
	 * 
	 * @param buffer
	 *            byte buffer used for reading.
	 * @param channel
	 *            input channel.
	 * @return an int read of the channel.
	 * @throws IOException
	 *             if it was not possible to finish the requested operation.
	 */
	public static int readInt(ByteBuffer buffer, ReadableByteChannel channel)
			throws IOException {

		int nbytes = 0;

		// Same scheme as readLong: the limit holds the read to the int's size, and a short stream
		// returns -1.
		buffer.limit(PrimitiveTypeSize.INTEGER.getSize());

		try {
			do {
				nbytes = channel.read(buffer);
			} while (nbytes != -1 && buffer.hasRemaining());

			if (buffer.hasRemaining()) {
				return -1;
			}
			buffer.flip();
			return buffer.getInt();
		} finally {
			buffer.clear();
		}
	}

	/**
	 * Reads a short of the channel.
	 * 
	 * @param buffer
	 *            byte buffer used for reading.
	 * @param channel
	 *            input channel.
	 * @return a short read of the channel.
	 * @throws IOException
	 *             if it was not possible to finish the requested operation.
	 */
	public static short readShort(ByteBuffer buffer, ReadableByteChannel channel)
			throws IOException {

		int nbytes = 0;

		// Same scheme as readLong, limited to the short's size.
		buffer.limit(PrimitiveTypeSize.SHORT.getSize());

		try {
			do {
				nbytes = channel.read(buffer);
			} while (nbytes != -1 && buffer.hasRemaining());

			if (buffer.hasRemaining()) {
				return -1;
			}
			buffer.flip();
			return buffer.getShort();
		} finally {
			buffer.clear();
		}
	}

	/**
	 * Reads an byte of the channel.
	 * 
	 * @param buffer
	 *            byte buffer used for reading.
	 * @param channel
	 *            input channel.
	 * @return a byte read of the channel.
	 * @throws IOException
	 *             if it was not possible to finish the requested operation.
	 */
	public static byte readByte(ByteBuffer buffer, ReadableByteChannel channel)
			throws IOException {

		int nbytes = 0;

		buffer.limit(PrimitiveTypeSize.BYTE.getSize());

		try {
			do {
				nbytes = channel.read(buffer);
			} while (nbytes != -1 && buffer.hasRemaining());

			// A data byte of 0xFF decodes to the same -1 that is returned here at end of stream.
			if (buffer.hasRemaining()) {
				return -1;
			}
			buffer.flip();
			return buffer.get();
		} finally {
			buffer.clear();
		}
	}

	/**
	 * Writes an byte to the channel.
	 * 
	 * @param buffer
	 *            byte buffer used for writting.
	 * @param channel
	 *            output channel.
	 * @param value
	 *            byte to be written.
	 * @throws IOException
	 *             if it was not possible to write the requested value to the channel.
	 */
	public static void writeByte(ByteBuffer buffer, WritableByteChannel channel,
			byte value) throws IOException {
		writeByte(buffer, channel, 0, value);
	}

	/**
	 * Writes an byte to the channel.
	 * 
	 * @param buffer
	 *            byte buffer used for writting.
	 * @param channel
	 *            output channel.
	 * @param extraBytes
	 *            number of bytes already in the buffer, written before the value.
	 * @param value
	 *            byte to be written.
	 * @throws IOException
	 *             if it was not possible to write the requested value to the channel.
	 */
	public static void writeByte(ByteBuffer buffer, WritableByteChannel channel,
			int extraBytes, byte value) throws IOException {
		// The value goes after the extraBytes the caller already put. The loop keeps writing until
		// those bytes plus this one have all been sent.
		buffer.put(value);
		buffer.flip();

		int bwritten = 0;

		try {
			do {
				bwritten += channel.write(buffer);
			} while (bwritten < PrimitiveTypeSize.BYTE.getSize() + extraBytes);
		} finally {
			buffer.clear();
		}

	}

	/**
	 * Writes an long to the channel.
	 * 
	 * @param buffer
	 *            byte buffer used for writting.
	 * @param channel
	 *            output channel.
	 * @param value
	 *            long to be written.
	 * @throws IOException
	 *             if it was not possible to write the requested value to the channel.
	 */
	public static void writeLong(ByteBuffer buffer, WritableByteChannel channel,
			long value) throws IOException {
		writeLong(buffer, channel, 0, value);
	}

	/**
	 * Writes an long to the channel.
	 * 
	 * @param buffer
	 *            byte buffer used for writting.
	 * @param channel
	 *            output channel.
	 * @param extraBytes
	 *            number of bytes already in the buffer, written before the value.
	 * @param value
	 *            long to be written.
	 * @throws IOException
	 *             if it was not possible to write the requested value to the channel.
	 */
	public static void writeLong(ByteBuffer buffer, WritableByteChannel channel,
			int extraBytes, long value) throws IOException {

		// As in writeByte, the total to send is extraBytes plus the long's size, so
		// caller-prefixed bytes go out in the same write loop.
		buffer.putLong(value);

		buffer.flip();

		int bwritten = 0;

		try {
			do {
				bwritten += channel.write(buffer);
			} while (bwritten < PrimitiveTypeSize.LONG.getSize() + extraBytes);
		} finally {
			buffer.clear();
		}
	}

	/**
	 * Writes an array of bytes to the channel, preceded by its length in one
	 * byte (at most 255 bytes are written).
	 * 
	 * @param buffer
	 *            byte buffer used for writting.
	 * @param channel
	 *            output channel.
	 * @param value
	 *            bytes to be written.
	 * @throws IOException
	 *             if it was not possible to write the requested value to the channel.
	 */
	public static void writeBytesByteSize(ByteBuffer buffer,
			WritableByteChannel channel, byte[] value) throws IOException {

		// Lengths above 255 are clamped: a 300-byte array is sent as a length byte 0xFF followed
		// by its first 255 bytes, and the other 45 are dropped. The buffer needs room for 1 +
		// length bytes, or put throws BufferOverflowException.
		short length = (short) ((value.length > 255 ? 255 : value.length) & 0xff);

		buffer.put((byte) length);
		buffer.put(value, 0, length);

		buffer.flip();

		try {
			// The loop body is empty; the condition does the writing until the buffer is drained.
			while (channel.write(buffer) >= 0 && buffer.hasRemaining()) {
			}
		} finally {
			buffer.clear();
		}
	}

	/**
	 * Writes an array of bytes to the channel, preceded by its length in two
	 * bytes (at most 65535 bytes are written).
	 * 
	 * @param buffer
	 *            byte buffer used for writting.
	 * @param channel
	 *            output channel.
	 * @param value
	 *            bytes to be written.
	 * @throws IOException
	 *             if it was not possible to write the requested value to the channel.
	 */
	public static void writeBytesShortSize(ByteBuffer buffer,
			WritableByteChannel channel, byte[] value) throws IOException {

		// char is an unsigned 16-bit type, so putChar sends 0 to 65535 in two bytes in the
		// buffer's byte order. A 70000-byte array is sent as 65535 followed by its first 65535
		// bytes.
		char length = (char) ((value.length > 65535 ? 65535 : value.length) & 0xffff);

		buffer.putChar(length);
		buffer.put(value, 0, length);

		buffer.flip();

		try {
			while (channel.write(buffer) >= 0 && buffer.hasRemaining()) {
			}
		} finally {
			buffer.clear();
		}
	}
}
