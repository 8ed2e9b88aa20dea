package obritix.ftc_1_4.server.states.v1_4;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import obritix.ftc_1_4.common.logic.PrimitiveTypeSize;
import obritix.ftc_1_4.server.Session;
import obritix.ftc_1_4.server.states.State;

/**
 * The state that receives the next operation byte from client and installs
 * the state which handles it.
 *
 */
public final class GetOperationState implements State {

    public static final byte OPEN_READ_ONLY = 0;
    public static final byte OPEN_READ_WRITE = 1;
    public static final byte READ = 2;
    public static final byte SET_POSITION = 3;
    public static final byte SET_SIZE = 4;

    /**
     * The logger instance.
     */
    private static final Logger logger = Logger.getLogger("obritix.ftc");

    /**
     * {@inheritDoc}
     *
     * <p>
     * End of stream or an unknown operation returns {@code false}.
     * </p>
     */
    public boolean read(Session session) throws IOException {

        ByteBuffer buffer = session.getBuffer();
        SocketChannel channel = session.getChannel();

        // A single byte, so the request data that follows stays in the socket for the new state.
        buffer.limit(PrimitiveTypeSize.BYTE.getSize());
        if (channel.read(buffer) < 0) {
            return false;
        }
        session.markLastActivity();
        if (buffer.hasRemaining()) {
            return true;
        }
        buffer.flip();
        byte operation = buffer.get();
        buffer.clear();
        switch (operation) {
            case OPEN_READ_ONLY:
                session.setCurrentState(new OpenReadOnlyState());
                break;
            case OPEN_READ_WRITE:
                session.setCurrentState(new OpenReadWriteState());
                break;
            case READ:
                session.setCurrentState(new ReadState());
                break;
            case SET_POSITION:
                session.setCurrentState(new SetPositionState());
                break;
            case SET_SIZE:
                session.setCurrentState(new SetSizeState());
                break;
            default:
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning(String.format("Unknown operation %d received from %s",
                            operation, channel.socket().getRemoteSocketAddress()));
                }
                return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     *
     * This implementation has nothing to write.
     */
    public boolean write(Session session) {

        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isWriting() {

        return false;
    }
}
