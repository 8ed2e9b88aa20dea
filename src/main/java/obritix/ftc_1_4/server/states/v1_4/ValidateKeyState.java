package obritix.ftc_1_4.server.states.v1_4;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import obritix.ftc_1_4.common.logic.ErrorCode;
import obritix.ftc_1_4.common.logic.PrimitiveTypeSize;
import obritix.ftc_1_4.common.logic.ResultMessage;
import obritix.ftc_1_4.server.AccessKey;
import obritix.ftc_1_4.server.FileChannelRequestInfo;
import obritix.ftc_1_4.server.Session;
import obritix.ftc_1_4.server.states.State;
import obritix.ftc_1_4.server.states.StateUtil;

/**
 * The first state of a connection: receives the client's access key, one
 * length byte and the key's bytes, and claims the channel request registered
 * for it.
 *
 */
public final class ValidateKeyState implements State {

    /**
     * Control the internal phase of the handshake.
     *
     */
    private enum InternalState {
        /**
         * The initial state of operation.
         */
        INITIAL,
        /**
         * The length byte of the key was read from client.
         */
        LENGTH_READ,
        /**
         * The whole key was read and the result is known.
         */
        KEY_READ,
        /**
         * The result message was written to internal buffer.
         */
        RESULT_MESSAGE_WRITTEN
    }

    /**
     * The internal state of the operation.
     */
    private InternalState currentState;

    /**
     * The length of the key sent by client.
     */
    private int keyLength;

    /**
     * The result message sent to client.
     */
    private ResultMessage result;

    /**
     * The logger instance.
     */
    private static final Logger logger = Logger.getLogger("obritix.ftc");

    /**
     * Flag which indicates that the result is being sent to client.
     */
    private boolean writing;

    public ValidateKeyState() {

        this.currentState = InternalState.INITIAL;
        this.result = new ResultMessage();
        this.writing = false;
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * Reads the access key without blocking, across partial reads, and claims
     * its channel request.
     * </p>
     */
    public boolean read(Session session) throws IOException {

        ByteBuffer buffer = session.getBuffer();
        SocketChannel channel = session.getChannel();
        SocketAddress clientAddress = channel.socket().getRemoteSocketAddress();

        switch (currentState) {
            case INITIAL:
                buffer.limit(PrimitiveTypeSize.BYTE.getSize());
                if (channel.read(buffer) < 0) {
                    return false;
                }
                session.markLastActivity();
                if (buffer.hasRemaining()) {
                    return true;
                }
                buffer.flip();
                keyLength = buffer.get() & 0xff;
                buffer.clear();
                currentState = InternalState.LENGTH_READ;

                // FALL THROUGH
            case LENGTH_READ:
                // The limit keeps the read from taking the operation byte that may follow.
                buffer.limit(keyLength);
                if (channel.read(buffer) < 0) {
                    return false;
                }
                session.markLastActivity();
                if (buffer.hasRemaining()) {
                    return true;
                }
                buffer.flip();
                byte[] key = new byte[keyLength];
                buffer.get(key);
                buffer.clear();
                writing = true;
                if (session.isMaxClientsReached()) {
                    result.code = ErrorCode.MAX_CLIENTS_REACHED;
                    result.message = "Server reached the maximum of clients";
                } else {
                    FileChannelRequestInfo fileChannelInfo = session
                            .getFileServer().getFileChannelInfo(new AccessKey(key));
                    if (fileChannelInfo != null) {
                        result.success = true;
                        session.setFileChannelInfo(fileChannelInfo);
                    } else {
                        result.code = ErrorCode.INVALID_KEY;
                        result.message = "Unknown or expired access key";
                    }
                }
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest(String.format("Access key %s of connection %s: %s",
                            new AccessKey(key), clientAddress, result));
                }
                currentState = InternalState.KEY_READ;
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
     * Sends the result; after a failure the connection is closed, after a
     * success the next operation is awaited.
     * </p>
     */
    public boolean write(Session session) throws IOException {

        ByteBuffer buffer = session.getBuffer();
        SocketChannel channel = session.getChannel();

        switch (currentState) {
            case KEY_READ:
                StateUtil.writeResultMessage(buffer, result);
                buffer.flip();
                currentState = InternalState.RESULT_MESSAGE_WRITTEN;
            case RESULT_MESSAGE_WRITTEN:
                if (channel.write(buffer) > 0) {
                    session.markLastActivity();
                }
                if (buffer.hasRemaining()) {
                    return true;
                }
                writing = false;
                buffer.clear();
                if (!result.success) {
                    return false;
                }
                session.setCurrentState(new GetOperationState());
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isWriting() {

        return writing;
    }
}
