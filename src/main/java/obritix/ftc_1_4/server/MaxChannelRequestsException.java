/*
 * Checked exception signalling that a new channel request was refused because the pending-request
 * limit was reached; a slot frees up when a request is claimed, removed or expires.
 */
package obritix.ftc_1_4.server;

/**
 * Server exception thrown by
 * {@link FileServer#createFileChannelInfo(Object, byte[], byte[], boolean)}
 * when the number of pending channel requests has reached the limit declared
 * at {@link FileServerConfig#getMaxChannelRequests()}
 */
public final class MaxChannelRequestsException extends Exception {

	public MaxChannelRequestsException(String message) {
		super(message);
	}

	public MaxChannelRequestsException(Throwable cause) {
		super(cause);
	}
}
