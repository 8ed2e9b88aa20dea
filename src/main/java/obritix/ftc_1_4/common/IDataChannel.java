package obritix.ftc_1_4.common;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

import obritix.ftc_1_4.common.exception.DataChannelException;

/**
 * Data of one opened file, provided by the application. The server states use
 * it to read, position and resize the file for a client.
 */
public interface IDataChannel {

	/**
	 * Flags of the operations this channel supports: 0x02 size can be set, 0x08
	 * position can be read and set, 0x10 length is known ({@link #remaining()}),
	 * 0x80 {@link #transferTo(long, long, WritableByteChannel)} is usable.
	 */
	short supportedOperations();

	long getPosition() throws IOException, DataChannelException;

	void setPosition(long position) throws IOException, DataChannelException;

	/**
	 * Bytes from the current position to the end of the data, zero or less when
	 * the position is at the end.
	 */
	long remaining() throws IOException, DataChannelException;

	/**
	 * Reads from the current position into the buffer and advances the
	 * position; -1 at the end of the data.
	 */
	int read(ByteBuffer buffer) throws IOException, DataChannelException;

	/**
	 * Sends up to count bytes from the given position to the target, and
	 * returns how many were sent; the current position is not changed.
	 */
	long transferTo(long position, long count, WritableByteChannel target)
			throws IOException, DataChannelException;

	void setSize(long size) throws IOException, DataChannelException;

	void close() throws IOException, DataChannelException;
}
