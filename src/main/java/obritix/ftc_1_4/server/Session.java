/*
 * Holds the per-connection data that the server and its protocol states share: the socket, one
 * buffer sized by the server config, the current State, the claimed request and the opened data
 * channel. States read from and write through the buffer and replace currentState to move the
 * protocol on. close marks the session invalid, then closes the data channel and the socket,
 * logging and reporting each failure to the server instead of throwing.
 */
package obritix.ftc_1_4.server;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import obritix.ftc_1_4.common.IDataChannel;
import obritix.ftc_1_4.server.states.State;
import obritix.ftc_1_4.server.states.v1_4.ValidateKeyState;

/**
 * One client connection: its socket, buffer, current {@link State}, the
 * claimed channel request and the data channel opened for it.
 */
public class Session {

	private final SocketChannel channel;
	private final FileServer fileServer;
	/**
	 * One buffer reused by every state of the connection; its capacity comes from
	 * getClientBufferSize.
	 */
	private final ByteBuffer buffer;
	private State currentState;
	private FileChannelRequestInfo fileChannelInfo;
	private IDataChannel fileChannel;
	/**
	 * Milliseconds; zero until the first markLastActivity.
	 */
	private long lastActivity;
	/**
	 * When set, ValidateKeyState answers MAX_CLIENTS_REACHED without looking up the key.
	 */
	private boolean maxClientsReached = false;
	private boolean valid = true;

	// Logging
	private static final Logger logger = Logger.getLogger("obritix.ftc");

	public Session(SocketChannel channel, FileServer fileServer) {
		this.channel = channel;
		this.fileServer = fileServer;
		this.buffer = ByteBuffer.allocate(fileServer.getConfig()
				.getClientBufferSize());
		// Each connection starts by reading the client's access key.
		this.currentState = new ValidateKeyState();
	}

	public SocketChannel getChannel() {
		return channel;
	}

	public FileServer getFileServer() {
		return fileServer;
	}

	public ByteBuffer getBuffer() {
		return buffer;
	}

	public State getCurrentState() {
		return currentState;
	}

	public void setCurrentState(State currentState) {
		this.currentState = currentState;
	}

	public FileChannelRequestInfo getFileChannelInfo() {
		return fileChannelInfo;
	}

	public void setFileChannelInfo(FileChannelRequestInfo fileChannelInfo) {
		this.fileChannelInfo = fileChannelInfo;
	}

	public IDataChannel getFileChannel() {
		return fileChannel;
	}

	public void setFileChannel(IDataChannel fileChannel) {
		this.fileChannel = fileChannel;
	}

	public void markLastActivity() {
		lastActivity = System.currentTimeMillis();
	}

	public long getLastActivity() {
		return lastActivity;
	}

	public boolean isMaxClientsReached() {
		return maxClientsReached;
	}

	public void setMaxClientsReached(boolean maxClientsReached) {
		this.maxClientsReached = maxClientsReached;
	}

	public boolean isValid() {
		return valid;
	}

	public boolean isWriting() {
		// Delegates to the current state, so whether there is an answer to send changes as the
		// protocol moves on.
		return currentState.isWriting();
	}

	/**
	 * Closes the data channel, if one is open, and the socket.
	 */
	public void close(ChannelClosedReason reason) {
		// Cleared first, before any close step can fail.
		valid = false;
		final SocketAddress clientAddress = channel.socket()
				.getRemoteSocketAddress();
		if (fileChannel != null) {
			// The claimed request's fileId is used for the log message and the report.
			final byte[] fileId = fileChannelInfo.getFileId();
			try {
				fileChannel.close();
			} catch (Exception e) {
				if (logger.isLoggable(Level.WARNING)) {
					logger.log(Level.WARNING, String.format(
							"Failed to close data channel of %s for fileId %s",
							clientAddress, ErrorMessages.hexString(fileId)), e);
				}
				// A failed data-channel close is reported with its fileId; the socket is still
				// closed below.
				fileServer.exceptionRaised(e, fileId);
			}
			// Cleared so that a second close skips the data channel.
			fileChannel = null;
		}
		try {
			channel.close();
		} catch (IOException e) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, String.format(
						"Failed to close connection %s", clientAddress), e);
			}
			fileServer.exceptionRaised(e);
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.info(String.format("Connection %s closed (%s)",
					clientAddress, reason));
		}
	}
}
