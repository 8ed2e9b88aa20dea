package obritix.ftc_1_4.server.states.v1_4;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import obritix.ftc_1_4.common.IDataChannel;
import obritix.ftc_1_4.common.logic.ErrorCode;
import obritix.ftc_1_4.common.logic.PrimitiveTypeSize;
import obritix.ftc_1_4.common.logic.ResultMessage;
import obritix.ftc_1_4.server.ErrorMessages;
import obritix.ftc_1_4.server.Session;
import obritix.ftc_1_4.server.states.State;
import obritix.ftc_1_4.server.states.StateUtil;

/**
 * Trata o recebimento de operação de mudança de tamanho do arquivo.
 *
 */
public final class SetSizeState implements State {

    /**
     * Controla o estado interno executado no momento.
     *
     */
    private enum InternalState {
        /**
         * Estado inicial do processo.
         */
        INITIAL,
        /**
         * O estado de ler o tamanho de mudança do arquivo
         */
        SIZE_READ,
        /**
         * O estado de escrita da mensagem a ser enviada para o cliente.
         */
        RESULT_MESSAGE_WRITTEN
    }

    /**
     * O estado interno e atual dessa implementação sobre o processo.
     */
    private InternalState currentState;
    /**
     * Informa o resultado do processo para ser enviado ao cliente e afim de
     * identificar o código da mensagem de operação da sessão.
     */
    private ResultMessage result;
    /**
     * A instância única do logger.
     */
    private static final Logger logger = Logger.getLogger("obritix.ftc");
    /**
     * Flag igual a {@code true} caso o estado esteja escrevendo bytes no
     * buffer.
     */
    private boolean writing;

    /**
     * writing stays false until the new size has been read, because only then is there a reply to
     * send.
     */
    public SetSizeState() {

        this.currentState = InternalState.INITIAL;
        this.result = new ResultMessage();
        this.writing = false;
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * Lê o novo tamanho do canal (arquivo).
     * </p>
     */
    public boolean read(Session session) throws IOException {

        ByteBuffer buffer = session.getBuffer();
        SocketChannel channel = session.getChannel();
        SocketAddress clientAddress = channel.socket().getRemoteSocketAddress();

        switch (currentState) {
            case INITIAL:
                // A limit of 8 bytes takes exactly one long from the socket. A partial read
                // returns with the state still at INITIAL, so the next call continues filling the
                // buffer.
                buffer.limit(PrimitiveTypeSize.LONG.getSize());
                // A negative read means the client closed the stream, and false is returned.
                if (channel.read(buffer) < 0) {
                    return false;
                }
                session.markLastActivity();
                if (buffer.hasRemaining()) {
                    return true;
                }
                buffer.flip();
                // The size is needed only inside this call, so it is kept as a local rather than a
                // field.
                long size = buffer.getLong();
                buffer.clear();
                // Set before the outcome is known because every outcome, including unsupported and
                // failed, produces a reply.
                writing = true;
                // Without the size flag (0x02) the reply is UNSUPPORTED_OPERATION. setSize is
                // never called, and the file server is not notified.
                IDataChannel byteChannel = session.getFileChannel();
                // Check if supported feature (0x02 is the size operation flag)
                if ((byteChannel.supportedOperations() & 2) == 0) {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.warning(String.format("SET_SIZE operation requested by %s is "
                                + "not supported on data channel for fileId %s", clientAddress,
                                ErrorMessages.hexString(session.getFileChannelInfo().getFileId())));
                    }
                    result.code = ErrorCode.UNSUPPORTED_OPERATION;
                } else {
                    try {
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.finest(String.format("Set size operation (value: %d) received"
                                    + " successfully from %s", size, clientAddress));
                        }

                        // Any exception from setSize is caught and becomes FAILURE with the
                        // exception text. Negative or otherwise invalid sizes are left to the data
                        // channel.
                        byteChannel.setSize(size);
                        result.success = true;
                    } catch (Exception e) {
                        byte[] fileId = session.getFileChannelInfo().getFileId();
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE,
                                    String.format("Failed to change data channel "
                                            + "size (connection %s) for fileId %s",
                                            clientAddress, ErrorMessages.hexString(fileId)), e);
                        }
                        // The file server is told about the failure before the reply is written.
                        session.getFileServer().exceptionRaised(e, fileId);
                        result.code = ErrorCode.FAILURE;
                        result.message = e.getMessage();
                    }
                }
                // Reached on all three outcomes, so write() always has a result to send.
                currentState = InternalState.SIZE_READ;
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
     * Escreve o resultado da operação de mudança de tamanho do arquivo para o
     * cliente.
     * </p>
     *
     * <p>
     * The error message is only included as a string only if an error has
     * happened with the following information:
     * <ul>
     * <li><code><b>status</b></code>: success value (boolean)
     * <li><code><b>error code</b></code>: the application error code (integer)
     * <li><code><b>error message size</b></code>: Error message size (integer)
     * <li><code><b>error message</b></code>: The error message string value
     * </ul>
     * </p>
     */
    public boolean write(Session session) throws IOException {

        ByteBuffer buffer = session.getBuffer();
        SocketChannel channel = session.getChannel();
        SocketAddress clientAddress = channel.socket().getRemoteSocketAddress();

        // The cases fall through so the reply is built once. Partial socket writes resume at
        // RESULT_MESSAGE_WRITTEN.
        switch (currentState) {
            case SIZE_READ:
                StateUtil.writeResultMessage(buffer, result);
                buffer.flip();
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest(String.format("Set size operation result (%s) written into buffer to "
                            + "connection %s", result, clientAddress));
                }
                currentState = InternalState.RESULT_MESSAGE_WRITTEN;
            case RESULT_MESSAGE_WRITTEN:
                if (channel.write(buffer) > 0) {
                    session.markLastActivity();
                }
                // Returning here keeps writing true, so the caller comes back to send the rest.
                if (buffer.hasRemaining()) {
                    return true;
                }
                writing = false;
                buffer.clear();
                if (logger.isLoggable(Level.FINEST)) {
                    logger
                            .finest(String.format(
                                    "Set size operation result (%s) sent successfully to %s",
                                    result, clientAddress));
                }
                // The session returns to GetOperationState whether or not the size changed. A
                // failure still returns true and the connection stays open.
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
