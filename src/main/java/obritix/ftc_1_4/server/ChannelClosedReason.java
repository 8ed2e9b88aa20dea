package obritix.ftc_1_4.server;

/**
 * Why the server closed a client connection.
 */
public enum ChannelClosedReason {
	CHANNEL_ERROR, CHANNEL_TIMEOUT, SERVER_SHUTDOWN
}
