package obritix.ftc_1_4.server.states.v1_4;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Formatter;
import java.util.logging.Level;
import java.util.logging.Logger;

import obritix.ftc_1_4.common.IDataChannel;
import obritix.ftc_1_4.common.exception.FailureException;
import obritix.ftc_1_4.common.exception.PermissionException;
import obritix.ftc_1_4.common.logic.ErrorCode;
import obritix.ftc_1_4.common.logic.PrimitiveTypeSize;
import obritix.ftc_1_4.common.logic.ResultMessage;
import obritix.ftc_1_4.server.DataChannelProvider;
import obritix.ftc_1_4.server.FileChannelRequestInfo;
import obritix.ftc_1_4.server.FileServer;
import obritix.ftc_1_4.server.Session;
import obritix.ftc_1_4.server.states.State;
import obritix.ftc_1_4.server.states.StateUtil;

/**
 * The abstract implementation of the state that receives a open operation
 * request. The result of requesting the file to {@link DataChannelProvider} is
 * translated into a boolean that is sent to client. If the file can be opened
 * the flags which indicates which operation are supported by data channel is
 * also included in resulting message.
 *
 */
public abstract class OpenState implements State {

    /**
     * Control the internal phase which the open operation is currently active.
     *
     */
    protected enum InternalState {
        /**
         * The initial state of operation.
         */
        INITIAL,
        /**
         * The operation state where the server tried to open the file
         */
        FILE_OPEN_RESULT,
        /**
         * The operation state where the result message was written to internal
         * buffer.
         */
        RESULT_MESSAGE_WRITTEN
    }

    /**
     * The internal state of the operation.
     */
    private InternalState currentState;

    /**
     * The result message of file opening.
     */
    private ResultMessage result;

    /**
     * Open the file with read-only access or the default read-write access.
     */
    private boolean readOnly;

    /**
     * The logger instance.
     */
    private static final Logger logger = Logger.getLogger("obritix.ftc");

    /**
     * Flag which indicates that the activity is going to write bytes into
     * buffer.
     */
    private boolean writing;

    /**
     * The base constructor which defines if the opening file access mode.
     *
     * @param readOnly
     *            Flag which indicates if the file will be open for reading only
     *            or for both read and write.
     */
    protected OpenState(boolean readOnly) {

        // The open result goes out right away with no request data to read, so writing starts as
        // true and read() has nothing to do.
        this.currentState = InternalState.INITIAL;
        this.result = new ResultMessage();
        this.writing = true;
        this.readOnly = readOnly;
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(OpenState.class.getCanonicalName() + " readOnly="
                    + readOnly);
        }
    }

    /**
     * {@inheritDoc}
     *
     * This implementation does nothing. Once it is the last operation of a
     * current connection.
     */
    public boolean read(Session session) {

        // Consumes nothing and never fails. This state only produces output.
        return true;
    }

    /**
     * {@inheritDoc}
     *
     * This implementation writes the error message and a boolean value to
     * internal buffer. After completely send of this data to client the upload
     * and download states will be received so the delegates of them are set.
     */
    /**
     * Failure means the failure of sending the result code message, while
     * success means sending it with sucess and the boolean value.
     */
    public boolean write(Session session) throws IOException {

        ByteBuffer buffer = session.getBuffer();
        SocketChannel channel = session.getChannel();
        SocketAddress clientAddress = channel.socket().getRemoteSocketAddress();

        // The cases fall through on purpose. One call can open the channel, build the reply and
        // start sending it. A partial send resumes at RESULT_MESSAGE_WRITTEN without asking the
        // provider again.
        switch (currentState) {
            case INITIAL:
                // Recover file channel info
                FileChannelRequestInfo fileChannelInfo =
                        session.getFileChannelInfo();
                FileServer fileServer = session.getFileServer();

                // Try to get file channel from application
                try {
                    IDataChannel fileChannel =
                            fileServer.getDataProvider()
                                    .createFileChannel(
                                            fileChannelInfo.getRequester(),
                                            fileChannelInfo.getFileId(),
                                            readOnly);
                    if (fileChannel != null) {
                        result.success = true;
                        session.setFileChannel(fileChannel);
                    } else {
                        // The server returned null as result of a successful
                        // channel creation, this protocol has no error code for
                        // this case so we assume that the channel couldn't be
                        // provide because the required file wasn't found.
                        result.code = ErrorCode.FILE_NOT_FOUND;
                        result.message =
                                "No data channel was provided by server for "
                                        + "requested fileId";
                    }
                } catch (FailureException e) {
                    result.code = ErrorCode.FAILURE;
                    result.message = e.getMessage();
                } catch (PermissionException e) {
                    result.code = ErrorCode.NO_PERMISSION;
                    result.message = e.getMessage();
                }
                // The state moves on before falling through, so createFileChannel is called only
                // once per open request, even if sending the reply takes several calls.
                currentState = InternalState.FILE_OPEN_RESULT;
            case FILE_OPEN_RESULT:
                StateUtil.writeResultMessage(buffer, result);
                // The operations flags follow the result message only on success. A failed open
                // sends just the result message.
                if (result.success) {
                    // Write the short value which defines the supported file
                    // operations
                    buffer.limit(buffer.limit()
                            + PrimitiveTypeSize.SHORT.getSize());
                    short ops = session.getFileChannel().supportedOperations();
                    buffer.putShort(ops);
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest(String
                                .format("Channel opened by %s has support to "
                                        + "the following operations %s",
                                        clientAddress,
                                        new Formatter().format("0x%X", ops)));
                    }
                }
                // Flips the buffer so the reply bytes written so far can be drained into the
                // socket.
                buffer.flip();
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest(String.format("Open operation result (%s) "
                            + "written into buffer to connection %s", result,
                            clientAddress));
                }
                currentState = InternalState.RESULT_MESSAGE_WRITTEN;
            case RESULT_MESSAGE_WRITTEN:
                // A non-blocking write may accept only part of the reply, or nothing. Activity is
                // marked only when some bytes actually left.
                if (channel.write(buffer) > 0) {
                    session.markLastActivity();
                }
                // Returns with the state still at RESULT_MESSAGE_WRITTEN, so the next call only
                // continues sending.
                if (buffer.hasRemaining()) {
                    return true;
                }
                writing = false;
                buffer.clear();
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest(String.format("Open operation result (%s) "
                            + "sent successfully to %s", result, clientAddress));
                }
                // GetOperationState is installed on both success and failure. After a failed open,
                // false is returned only once the whole error reply has been sent.
                session.setCurrentState(new GetOperationState());
                if (!result.success) {
                    return false;
                }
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
