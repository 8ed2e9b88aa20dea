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
 * Trata o recebimento de operação de mudança de posição do arquivo.
 *
 */
public final class SetPositionState implements State {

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
         * O estado de ler a posição de mudança do arquivo
         */
        POSITION_READ,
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
     * A nova posição do arquivo.
     */
    private long position;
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
     * writing stays false until the new position has been read, because only then is there a reply
     * to send.
     */
    public SetPositionState() {

        this.currentState = InternalState.INITIAL;
        this.result = new ResultMessage();
        this.writing = false;
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * Realiza a leitura da nova posição do canal de dados (arquivo) ligado ao
     * cliente.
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
                position = buffer.getLong();
                buffer.clear();
                // Set before the outcome is known because every outcome, including unsupported and
                // failed, produces a reply.
                writing = true;
                // Without the seek flag (0x08) the request is answered with UNSUPPORTED_OPERATION.
                // setPosition is never called, and the file server is not notified.
                IDataChannel byteChannel = session.getFileChannel();

                // Check if supported (0x08 is the position operation flag)
                if ((byteChannel.supportedOperations() & 8) == 0) {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.warning(String
                                .format("SET_POSITION operation requested by %s is "
                                        + "not supported on data channel for fileId %s",
                                        clientAddress, ErrorMessages
                                                .hexString(session
                                                        .getFileChannelInfo()
                                                        .getFileId())));
                    }
                    // Client requested the set position operation but the file
                    // does not support it
                    result.code = ErrorCode.UNSUPPORTED_OPERATION;
                } else {
                    try {
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.finest(String
                                    .format("Set position operation (value: %d)"
                                            + " received successfully from %s",
                                            position, clientAddress));
                        }

                        // Any exception from setPosition is caught. The client then gets FAILURE
                        // with the exception text instead of the connection dropping. Range checks
                        // on the position are left to the data channel.
                        byteChannel.setPosition(position);
                        result.success = true;
                    } catch (Exception e) {
                        byte[] fileId =
                                session.getFileChannelInfo().getFileId();
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, String
                                    .format("Failed to change data channel "
                                            + "position (connection %s) for "
                                            + "fileId %s", clientAddress,
                                            ErrorMessages.hexString(fileId)), e);
                        }
                        // The file server is told about the failure before the reply is written,
                        // and it is given the fileId for context.
                        session.getFileServer().exceptionRaised(e, fileId);
                        result.code = ErrorCode.FAILURE;
                        result.message = e.getMessage();
                    }
                }
                // Reached on all three outcomes, so write() always finds a result to send.
                currentState = InternalState.POSITION_READ;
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
     * Escreve os dados do resultado da operação de mudança de posição no
     * arquivo.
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
        // RESULT_MESSAGE_WRITTEN without rebuilding it.
        switch (currentState) {
            case POSITION_READ:
                StateUtil.writeResultMessage(buffer, result);
                buffer.flip();
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest(String.format("Set position operation result "
                            + "(%s) written into buffer to connection %s",
                            result, clientAddress));
                }
                currentState = InternalState.RESULT_MESSAGE_WRITTEN;
            case RESULT_MESSAGE_WRITTEN:
                // Activity is marked only when the socket accepted at least one byte.
                if (channel.write(buffer) > 0) {
                    session.markLastActivity();
                }
                if (buffer.hasRemaining()) {
                    return true;
                }
                writing = false;
                buffer.clear();
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest(String.format("Set position operation result "
                            + "(%s) sent successfully to %s", result,
                            clientAddress));
                }
                // The session returns to GetOperationState whether or not the position changed. A
                // failure still returns true, so the connection stays open for further operations.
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
