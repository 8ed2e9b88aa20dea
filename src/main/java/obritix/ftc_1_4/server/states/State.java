package obritix.ftc_1_4.server.states;

import java.io.IOException;

import obritix.ftc_1_4.common.exception.DataChannelException;
import obritix.ftc_1_4.server.Session;

/**
 * One step of a client connection's protocol. A false return from
 * {@link #read(Session)} or {@link #write(Session)} makes the server close the
 * connection.
 */
public interface State {

	/**
	 * Reads what this state needs from the session's socket.
	 */
	public boolean read(Session session) throws IOException,
			DataChannelException;

	/**
	 * Writes this state's pending answer to the session's socket.
	 */
	public boolean write(Session session) throws IOException,
			DataChannelException;

	/**
	 * @return whether this state has an answer to send
	 */
	public boolean isWriting();
}
