package obritix.ftc_1_4.server.states.v1_4;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import obritix.ftc_1_4.common.IDataChannel;
import obritix.ftc_1_4.common.exception.DataChannelException;
import obritix.ftc_1_4.common.logic.ErrorCode;
import obritix.ftc_1_4.common.logic.PrimitiveTypeSize;
import obritix.ftc_1_4.common.logic.ResultMessage;
import obritix.ftc_1_4.server.FileServer;
import obritix.ftc_1_4.server.Session;
import obritix.ftc_1_4.server.states.State;
import obritix.ftc_1_4.server.states.StateUtil;

/**
 * The state in which the download operation is executed.
 *
 */
public final class ReadState implements State {

    /**
     * Control the internal phase in which the read operation is currently
     * active.
     *
     */
    private enum InternalState {
        /**
         * The initial state of operation.
         */
        INITIAL,
        /**
         * The operation state where the position was read from client.
         */
        POSITION_READ,
        /**
         * The operation state where the byte count was read from client.
         */
        BYTE_COUNT_READ,
        /**
         * The operation state where the chunk header was written into buffer.
         */
        CHUNK_HEADER_WRITTEN,
        /**
         * The operation state where the chunk header was completely sent to
         * client.
         */
        CHUNK_HEADER_SENT,
        /**
         * The operation state where the required number of bytes was
         * successfully sent to client and the operation can be finished.
         */
        BYTES_SENT
    }

    /**
     * The internal state of the operation.
     */
    private InternalState currentState;

    /**
     * The position received from client. It can have the value {@code -1} which
     * means that the position should be the current file position.
     */
    private long position;

    /**
     * The required number of bytes to return to client.
     */
    private long count;

    /**
     * Flag which says if file channel is using the TransferTo feature.
     */
    private boolean readUsesTransferTo;

    /**
     * The logger instance.
     */
    private static final Logger logger = Logger.getLogger("obritix.ftc");

    /**
     * The maximum number of bytes that could be read/write from/to a channel on
     * plataform.
     *
     * @see FileServer#PLATAFORM_HAS_TRANSFERTO_BUG
     */
    public static final long MAX_BYTES = Integer.MAX_VALUE;

    /**
     * The number of bytes that was successfully sent.
     */
    private long bytesSent;

    /**
     * The bytes sent to client in the current chunk.
     */
    private long chunkBytesSent;

    /**
     * The current chunk size.
     */
    private long currentChunkSize;

    /**
     * Flag which indicates if after finished writing data to client the state
     * of the session needs to be changed. This is useful to identify failure
     * conditions.
     */
    private boolean changeState;

    /**
     * The result code message of the operation. This message is sent to client
     * to identify if request was accept or denied.
     */
    private ResultMessage result;

    /**
     * True from the moment the byte count is read until all count bytes are sent. It tells the
     * caller to drive write() instead of read().
     */
    private boolean writing;

    /**
     * The {@code ReadState} constructor.
     */
    public ReadState() {

        this.currentState = InternalState.INITIAL;
        this.readUsesTransferTo = false;
        this.bytesSent = 0;
        this.chunkBytesSent = 0;
        this.currentChunkSize = 0;
        this.changeState = false;
        // Stays null until write() starts the first chunk.
        this.result = null;
        this.writing = false;
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * This implementation receives the metadata information of the operation.
     * The metadata information consists in "start position" value and
     * "number of bytes to read" value. If the "start position" value is equal
     * to {@code -1} then "start position" is the current position.
     * </p>
     */
    public boolean read(Session session) throws IOException {

        SocketChannel channel = session.getChannel();
        ByteBuffer buffer = session.getBuffer();
        IDataChannel dataChannel = session.getFileChannel();
        SocketAddress clientAddress = channel.socket().getRemoteSocketAddress();

        // The request is two 8-byte longs: the start position, then the byte count. Each may
        // arrive in pieces. Returning true leaves the phase unchanged, so the next call keeps
        // filling the same buffer.
        switch (currentState) {
            // Receives the start position
            case INITIAL:
                buffer.limit(PrimitiveTypeSize.LONG.getSize());
                // A negative read means the client closed the stream, and false is returned.
                if (channel.read(buffer) < 0) {
                    return false;
                }
                session.markLastActivity();
                if (buffer.hasRemaining()) {
                    return true;
                }
                // Set start position
                buffer.flip();
                // A position of -1 means the file's current position is used instead of an
                // explicit offset.
                this.position = buffer.getLong();
                buffer.clear();
                this.currentState = InternalState.POSITION_READ;
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest(String.format("Read operation of connection "
                            + "%s starts at position %d", clientAddress,
                            this.position));
                }

                // FALL THROUGH
            // Receives the number of bytes
            case POSITION_READ:
                // Buffer have to be clear for reading the number of bytes
                buffer.limit(PrimitiveTypeSize.LONG.getSize());
                if (channel.read(buffer) < 0) {
                    return false;
                }
                session.markLastActivity();
                if (buffer.hasRemaining()) {
                    return true;
                }
                // Set the number of bytes to return to client
                buffer.flip();
                this.count = buffer.getLong();
                buffer.clear();
                // Turns on the transferTo flag in case it is supported by SO
                // (0x80 is the transferTo operation flag)
                this.readUsesTransferTo =
                        (dataChannel
                                .supportedOperations() & 0x80) != 0
                                && session.getFileChannelInfo()
                                        .useTransferTo()
                                && (this.count <= ReadState.MAX_BYTES || !FileServer.PLATAFORM_HAS_TRANSFERTO_BUG);
                this.currentState = InternalState.BYTE_COUNT_READ;
                // Hands the session over to write(). The read side has nothing more to receive for
                // this operation.
                writing = true;
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest(String.format(
                            "Read operation of connection %s requested "
                                    + "%d bytes", clientAddress, this.count));
                }
                // Breaks instead of falling through because BYTE_COUNT_READ is handled by write().
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * This implementation writes the amount of bytes asked by the client. Each
     * chunk is written with a maximum of data.
     * </p>
     *
     * <p>
     * The chunk data is created with the following information:
     * <ul>
     * <li><code><b>status</b></code>: return message (boolean)
     * <li><code><b>error code</b></code>: the application error code message
     * (integer)
     * <li><code><b>error message size</b></code>: Length error message (integer)
     * <li><code><b>error message</b></code>: the error message text
     * </ul>
     * </p>
     *
     * <p>
     * the error message will exist only if there is a problem. Otherwise, only
     * the status value is written.
     * </p>
     */
    public boolean write(Session session) throws IOException,
            DataChannelException {

        SocketChannel channel = session.getChannel();
        ByteBuffer buffer = session.getBuffer();
        IDataChannel byteChannel = session.getFileChannel();
        SocketAddress clientAddress = channel.socket().getRemoteSocketAddress();
        switch (currentState) {
            // This case runs again for every chunk. Each chunk gets a fresh ResultMessage and its
            // own header, and it is re-entered when a chunk finishes.
            case BYTE_COUNT_READ:
                // Initial result message
                result = new ResultMessage();
                buffer.clear();

                // Reject the receive operation on file if:
                // * Length (0x10) isn't supported.
                // * No supported seeking (0x08) to get/set the file position.
                short operations = byteChannel.supportedOperations();
                // Requires the length flag, and also the seek flag unless the client asked for the
                // current position (-1).
                if ((operations & 0x10) != 0
                        && (position == -1 || (operations & 8) != 0)) {

                    // Check the position
                    if (position >= 0) {
                        // Seeks to the start of the next chunk. Example: position 100 with 4096
                        // bytes already sent seeks to 4196.
                        byteChannel.setPosition(position + bytesSent);
                    }

                    // Return boolean that indicates whether the start position
                    // is whithin range of file size
                    changeState = createChunkHeader(session, buffer, byteChannel);
                }
                // Channel doesn't have required functionality
                else {
                    result.code = ErrorCode.UNSUPPORTED_OPERATION;
                    StateUtil.writeResultMessage(buffer, result);

                    // Change session state at the end of current operation
                    changeState = true;
                }

                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest(String.format("Read operation result (%s) "
                            + "written into buffer to connection %s", result,
                            clientAddress));
                }
                // Flips the buffer so the header just written can be drained into the socket.
                buffer.flip();
                currentState = InternalState.CHUNK_HEADER_WRITTEN;
            case CHUNK_HEADER_WRITTEN:
                if (channel.write(buffer) > 0) {
                    session.markLastActivity();
                }
                // The buffer has remaining bytes, it means that writing was not
                // executed
                if (buffer.hasRemaining()) {
                    return true;
                }
                // send buffer from the above code
                buffer.clear();
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest(String.format("Read operation result (%s) "
                            + "sent successfully to %s", result, clientAddress));
                }

                // Only an error header (unsupported operation or end of file) ends the operation
                // at this point.
                if (changeState) {
                    // After finished writing the error message goes to
                    // finished state.
                    session.setCurrentState(new GetOperationState());
                    return true;
                }

                // A zero limit makes the buffer look empty, so the transfer step reads fresh file
                // data instead of resending header bytes.
                buffer.limit(0);
                currentState = InternalState.CHUNK_HEADER_SENT;

                // FALL THROUGH
            case CHUNK_HEADER_SENT:
                // Writing file data to client, at most the current chunk size
                // which is limited by the configured chunk size.

                // Try to send data from buffer
                long bytesToRead = currentChunkSize - chunkBytesSent;

                // Try to send data from the current position in file channel
                long bytesWritten = transferBytesToSocket(byteChannel, channel, buffer, bytesToRead);

                // Only bytes the socket accepted count toward bytesSent. The rest of the chunk is
                // tried again on the next call. Example: a chunk of 65536 with 40000 bytes sent
                // leaves 25536 to send.
                if (bytesWritten > 0) {
                    session.markLastActivity();
                    bytesSent += bytesWritten;
                }
                // -1 arrives only when the buffered path finds the file at end of stream. The
                // state is left as it is.
                if (bytesWritten == -1) {
                    // No bytes to write
                    return true;
                }
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(String.format("Read operation statistics of "
                            + "connection %s: %d bytes written, %d bytes sent "
                            + "and %d total expected", clientAddress,
                            bytesWritten, bytesSent, count));
                }

                // Check if we have already sent the whole chunk.
                chunkBytesSent += bytesWritten;
                // A finished chunk sends the state back to BYTE_COUNT_READ so the next call writes
                // a new header. Example: count 150000 with chunk size 65536 gives chunks of 65536,
                // 65536 and 18928.
                if (chunkBytesSent == currentChunkSize) {
                    buffer.clear();
                    chunkBytesSent = 0;
                    currentState = InternalState.BYTE_COUNT_READ;
                }

                // This check runs after the chunk check, so on the last chunk BYTES_SENT replaces
                // BYTE_COUNT_READ and no further header is written.
                if (bytesSent == count) {
                    // transferTo does not move the data channel's position, so it is set after the
                    // bytes sent, as the buffered path leaves it.
                    if (readUsesTransferTo) {
                        byteChannel.setPosition(position + bytesSent);
                    }
                    writing = false;
                    buffer.clear();
                    currentState = InternalState.BYTES_SENT;
                    session.setCurrentState(new GetOperationState());
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Write the chunk header information. The chunk header information is the
     * returned message status and the chunk size.
     *
     * @param session
     *            The current session.
     * @param buffer
     *            The buffer which will contain the required data.
     * @param dataChannel
     *            The file channel from which are data will be sent.
     * @return {@code true} if connection should be aborted after finished
     *         writing the header or {@code false} otherwise.
     * @throws IOException
     * @throws DataChannelException
     */
    private boolean createChunkHeader(Session session, ByteBuffer buffer,
            IDataChannel dataChannel) throws IOException, DataChannelException {

        // The result is true only on end of file. Any other outcome is a success header followed
        // by the chunk size.
        boolean returnValue = false;

        // Get how many bytes there is till the end of file
        long bytesLeftOnFile = dataChannel.remaining();

        // Check whether is end of file
        if (bytesLeftOnFile <= 0) {
            result.code = ErrorCode.END_OF_FILE;
            StateUtil.writeResultMessage(buffer, result);

            // Change session state at the end of current operation
            returnValue = true;
        } else {
            // Calculate the size of the current chunk
            long missingBytes = count - bytesSent;
            // The chunk is the smallest of the bytes still owed, the configured chunk size and the
            // bytes left in the file. Example: count 10000, bytesSent 8192, chunk size 8192 and
            // 5000 left gives min(1808, 8192, 5000) = 1808.
            currentChunkSize =
                    Math.min(Math.min(missingBytes, session.getFileServer()
                            .getConfig().getChunkSize()), bytesLeftOnFile);

            if (logger.isLoggable(Level.FINEST)) {
                logger.finest(String.format("Read operation using chunk size "
                        + "of %d bytes to send data to connection %s",
                        currentChunkSize, session.getChannel().socket()
                                .getRemoteSocketAddress()));
            }

            // Result code is a success
            result.success = true;
            StateUtil.writeResultMessage(buffer, result);

            // Send size of next data chunk
            buffer.limit(buffer.limit() + PrimitiveTypeSize.INTEGER.getSize());
            // The chunk size goes out as a 4-byte int after the result message. The mask keeps its
            // low 32 bits.
            buffer.putInt((int) (currentChunkSize & 0xFFFFFFFFL));
        }

        return returnValue;
    }

    /**
     * Read a {@code bytesToRead} amount of bytes from {@code byteChannel} and
     * write them into the specified {@code channel}.
     *
     * @param byteChannel
     *            the channel which have bytes to send to client.
     * @param channel
     *            The channel where bytes will be pushed.
     * @param buffer
     *            The buffer of data that is in transportation to client.
     * @param bytesToRead
     *            The maximum number of bytes to read and write.
     * @return The number of bytes that were read from {@code byteChannel} and
     *         written to channel.
     * @throws IOException
     *             If some I/O error occurs.
     * @throws UnsupportedOperationException
     *             If both {@code byteChannel} and {@code channel} do not
     *             support transferring byte directly.
     */
    private long transferBytesToSocket(IDataChannel byteChannel,
            SocketChannel channel, ByteBuffer buffer, long bytesToRead)
            throws IOException, UnsupportedOperationException,
            DataChannelException {

        // Stays -1 only if neither path writes, which callers read as "nothing sent this time".
        long bytesWritten = -1;
        if (readUsesTransferTo) {
            logger.finest(String.format("Read operation using transferTo "
                    + "for connection %s", channel.socket()
                    .getRemoteSocketAddress()));

            // A -1 position is replaced once by the channel's current position. After that, every
            // transferTo uses the absolute offset position + bytesSent, and later chunks do the
            // same.
            if (position == -1) {
                // transferTo needs an explicit position, so the current
                // position of the channel is used.
                position = byteChannel.getPosition();
            }

            // transferTo so the data can be send directly from file to
            // client's socket
            bytesWritten = byteChannel.transferTo(position + bytesSent, bytesToRead, channel);
        } else {
            // The previous buffer was cleaned but it has been filled partially
            // and we made some attempts to send the buf from above but it
            // wasn't completely sent. Applications using non-blocking sockets
            // might have done this.
            if (buffer.hasRemaining()) {
                // Bytes left over from an earlier partial socket write are sent first. The file is
                // not read again until the buffer is drained.
                bytesWritten = channel.write(buffer);
            }// The buffer is clear (both flag and data) and it is ready to
             // receive new data
            else {
                // With an explicit position, the file is repositioned before every buffered read
                // so it matches the bytes already sent.
                if (position >= 0) {
                    byteChannel.setPosition(position + bytesSent);
                }
                buffer.clear();
                // Check if there are information enough to send a buffer of
                // data and if not enough data then remove the limit of this
                // buffer to avoid this error
                if (buffer.remaining() > bytesToRead) {
                    // Caps the file read at the bytes still owed for this chunk. The cast cannot
                    // overflow because bytesToRead is smaller than buffer.remaining(), which is an
                    // int.
                    buffer.limit((int) bytesToRead);
                }

                // Read data before try send. If we do two operations
                // simultaneously, we will have less send operation. So, less
                // CPU consume
                int bytesRead = byteChannel.read(buffer);
                // End of stream in the file is passed up as -1, and nothing is written to the
                // socket.
                if (bytesRead == -1) {
                    return -1;
                }

                // Prepares the buffer to be drained into the socket.
                buffer.flip();

                // Send data
                bytesWritten = channel.write(buffer);
            }
        }
        return bytesWritten;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isWriting() {

        return writing;
    }
}
