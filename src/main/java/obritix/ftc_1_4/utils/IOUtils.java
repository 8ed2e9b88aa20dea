package obritix.ftc_1_4.utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Channel copy helpers that leave the FileChannel's own position as it was on every normal return.
 */
public class IOUtils {

	/**
	 * Gets the data bytes define by position and count from a source channel
	 * and copies them to a target channel.
	 * 
	 * @param srcChannel
	 *            source channel
	 * @param position
	 *            position where the bytes start.
	 * @param count
	 *            number of bytes.
	 * @param dstChannel
	 *            target channel.
	 * @return number of bytes transfered.
	 * @throws IOException
	 *             if a fault occurs while reading of writing the data bytes.
	 */
	public static long transferTo(FileChannel srcChannel, long position,
			long count, WritableByteChannel dstChannel) throws IOException {
		// A new buffer of 1048576 bytes (1 MiB) is allocated on each call. The overload below
		// takes a buffer that can be reused.
		ByteBuffer buffer = ByteBuffer.allocate(1048576);
		return transferTo(srcChannel, position, count, dstChannel, buffer);
	}

	/**
	 * Gets the data bytes define by position and count from a source channel
	 * and copies them to a target channel.
	 * 
	 * @param srcChannel
	 *            source channel
	 * @param position
	 *            position where the bytes start.
	 * @param count
	 *            number of bytes.
	 * @param dstChannel
	 *            target channel.
	 * @param buffer
	 *            byte buffer used for reading.
	 * @return number of bytes transfered.
	 * @throws IOException
	 *             if a fault occurs while reading of writing the data bytes.
	 */
	public static long transferTo(FileChannel srcChannel, long position,
			long count, WritableByteChannel dstChannel, ByteBuffer buffer)
			throws IOException {

		if (srcChannel == null)
			throw new IllegalArgumentException("srcChannel == null");
		if (position < 0)
			throw new IllegalArgumentException("position < 0");
		if (count < 0)
			throw new IllegalArgumentException("count < 0");
		if (dstChannel == null)
			throw new IllegalArgumentException("dstChannel == null");
		if (buffer == null)
			throw new IllegalArgumentException("nioBuffer == null");

		long countRemaining = count;
		long totalBytesWritten = 0;

		// Reads start at the given position, and each return path puts the saved position back, so
		// the caller's file position is unchanged.
		long positionBackup = srcChannel.position();
		srcChannel.position(position);

		while (countRemaining > 0) {
			buffer.clear();

			if (buffer.remaining() > countRemaining) {
				// Caps the read at the bytes still owed. The int cast holds because countRemaining
				// is below remaining(), which is an int.
				buffer.limit((int) countRemaining);
			}

			int bytesRead = srcChannel.read(buffer);
			// End of file came before count bytes, so the result is smaller than count.
			if (bytesRead == -1) {
				srcChannel.position(positionBackup);
				return totalBytesWritten;
			}
			buffer.flip();

			int bytesWritten = dstChannel.write(buffer);

			if (bytesWritten == -1) {
				srcChannel.position(positionBackup);
				return totalBytesWritten;
			}

			countRemaining = countRemaining - bytesWritten;
			totalBytesWritten = totalBytesWritten + bytesWritten;

			// The destination took only part of the buffer. The copy stops here and the leftover
			// bytes are not retried, so the result is less than count.
			if (buffer.hasRemaining()) {
				srcChannel.position(positionBackup);
				return totalBytesWritten;
			}

		}

		srcChannel.position(positionBackup);
		return totalBytesWritten;
	}

	/**
	 * Does a single read and a single write. Returns the bytes written, which can be fewer than
	 * were read or 0. Returns -1 only when the file has no data at position.
	 */
	public static long transferToNonBlock(FileChannel srcChannel,
			long position, long count, WritableByteChannel dstChannel,
			ByteBuffer buffer) throws IOException {

		if (srcChannel == null)
			throw new IllegalArgumentException("srcChannel == null");
		if (position < 0)
			throw new IllegalArgumentException("position < 0");
		if (count < 0)
			throw new IllegalArgumentException("count < 0");
		if (dstChannel == null)
			throw new IllegalArgumentException("dstChannel == null");
		if (buffer == null)
			throw new IllegalArgumentException("nioBuffer == null");

		long positionBackup = srcChannel.position();
		srcChannel.position(position);

		buffer.clear();
		if (buffer.remaining() > count) {
			buffer.limit((int) count);
		}

		int bytesRead = srcChannel.read(buffer);

		if (bytesRead == -1) {
			srcChannel.position(positionBackup);
			return -1;
		}

		buffer.flip();

		int bytesWritten = dstChannel.write(buffer);

		srcChannel.position(positionBackup);
		return bytesWritten;
	}

	/**
	 * Reads once from srcChannel into the file at position. Unlike transferToNonBlock, the end of
	 * the source stream returns 0, not -1.
	 */
	public static long transferFromNonBlock(FileChannel dstChannel,
			long position, long count, ReadableByteChannel srcChannel,
			ByteBuffer buffer) throws IOException {

		if (srcChannel == null)
			throw new IllegalArgumentException("srcChannel == null");
		if (position < 0)
			throw new IllegalArgumentException("position < 0");
		if (count < 0)
			throw new IllegalArgumentException("count < 0");
		if (dstChannel == null)
			throw new IllegalArgumentException("dstChannel == null");
		if (buffer == null)
			throw new IllegalArgumentException("nioBuffer == null");

		long totalBytesWritten = 0;

		long positionBackup = dstChannel.position();
		dstChannel.position(position);

		buffer.clear();
		if (buffer.remaining() > count) {
			buffer.limit((int) count);
		}

		int bytesRead = srcChannel.read(buffer);

		if (bytesRead == -1) {
			dstChannel.position(positionBackup);
			return totalBytesWritten;
		}

		buffer.flip();

		int bytesWritten = dstChannel.write(buffer);

		if (bytesWritten == -1) {
			dstChannel.position(positionBackup);
			return totalBytesWritten;
		}

		totalBytesWritten = totalBytesWritten + bytesWritten;
		dstChannel.position(positionBackup);

		return totalBytesWritten;
	}
}
