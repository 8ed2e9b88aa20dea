/*
 * Runs a single-threaded, non-blocking file transfer server. serverSetup binds a
 * ServerSocketChannel to the configured address and registers it on a Selector. dispatch then
 * repeats select passes until stop raises a volatile flag, and after that every connection is
 * closed. Each accepted socket gets a Session attached to its SelectionKey, and each ready key is
 * handed to the session's current State for reading and writing. Separately, callers register
 * pending channel requests under an AccessKey in a shared map; sessions claim them through
 * getFileChannelInfo, and a periodic sweep expires them. Every access to that map happens in
 * methods synchronized on this server, so requests can be registered from other threads while
 * dispatch runs.
 */
package obritix.ftc_1_4.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import obritix.ftc_1_4.common.exception.InvalidArraySize;
import obritix.ftc_1_4.server.states.State;

/**
 * Non-blocking FTC file server. Client connections are multiplexed through a
 * single {@link Selector} and each connection is handled by its
 * {@link Session} state machine.
 */
public final class FileServer {

	/**
	 * Largest fileId length, in bytes, that createFileChannelInfo accepts; a 256-byte id throws
	 * InvalidArraySize.
	 */
	static public final int FILEID_MAX_LENGTH = 255;

	/**
	 * Set only after serverSetup succeeds, so later setup calls return true without binding again;
	 * shutdownConnections does not reset it.
	 */
	protected boolean initialized = false;

	private DataChannelProvider fileProvider;
	/**
	 * Volatile so that a stop call made on another thread is seen by the dispatch loop on its next
	 * pass, which may wait up to one select timeout.
	 */
	private volatile boolean wasStopped;

	/**
	 * Starts as a FileServerConfigImpl with its defaults; setConfig may replace it, but host and
	 * port are read only when serverSetup binds.
	 */
	private FileServerConfig config = null;
	private ServerSocketChannel serverChannel = null;
	/**
	 * Created by serverSetup and closed by shutdownConnections; null before setup or after a
	 * failed one.
	 */
	private Selector selector;
	/**
	 * Key of the listening channel; select compares each ready key against it to tell accept
	 * events from client traffic.
	 */
	SelectionKey serverKey = null;
	/**
	 * Pending channel requests by AccessKey; entries leave when claimed, removed, or expired by
	 * the timeout sweep.
	 */
	private Map<AccessKey, FileChannelRequestInfo> channels;
	/**
	 * Time in milliseconds of the last timeout sweep; starting at zero makes the first sweep run
	 * at once.
	 */
	private long lastTimeoutCheck = 0;

	/**
	 * Optional observer; while it is null, both exceptionRaised methods do nothing.
	 */
	private FileServerExceptionHandler exceptionHandler = null;

	// Logging
	private static final Logger logger = Logger.getLogger("obritix.ftc");

	/**
	 * Os JVMs <b>32bit</b> para <b>linux < 1.7.0</b> tem problemas em etds que
	 * podem fazer as conexões travarem.
	 */
	public static boolean PLATAFORM_HAS_TRANSFERTO_BUG = false;
	static {
		// True only when the OS name contains Linux, the data model property contains 32, and the
		// version string sorts below 1.7.0; any 64-bit data model leaves it false.
		if ((System.getProperty("os.name").contains("Linux"))
				&& (System.getProperty("sun.arch.data.model").contains("32"))
				&& (System.getProperty("java.version").compareTo("1.7.0") < 0)) {
			PLATAFORM_HAS_TRANSFERTO_BUG = true;
		} else {
			PLATAFORM_HAS_TRANSFERTO_BUG = false;
		}
	}

	/**
	 * Standard constructor
	 * 
	 * @param fileProvider
	 *            a provider implementation that this server should use for
	 *            handling the file transfers
	 * 
	 * @throws IOException
	 *             if there is a socket error
	 */
	public FileServer(DataChannelProvider fileProvider) throws IOException {
		this.fileProvider = fileProvider;
		// Nothing is opened or bound here, so the config can still be replaced before serverSetup.
		this.config = new FileServerConfigImpl();

		this.channels = new HashMap<AccessKey, FileChannelRequestInfo>();
	}

	/**
	 * @return the provider being used to transfer files managed by the server
	 */
	public DataChannelProvider getDataProvider() {
		return fileProvider;
	}

	/**
	 * Attempt to bind a server socket channel to the host/port specified in the
	 * server configuration at the time this method is called. Once done, the
	 * server socket channel is registered to a newly instantiated selector.
	 * <p>
	 * After the method is successful executed, subsequent calls on the same
	 * instance will do nothing.
	 * 
	 * @return {@code true} when the server socket was successfully bound and
	 *         registered on selector, {@code false} otherwise
	 */
	public boolean serverSetup() {
		if (!initialized) {
			try {
				// The channel must be non-blocking before it can be registered with a Selector.
				serverChannel = ServerSocketChannel.open();
				serverChannel.configureBlocking(false);

				final ServerSocket serverSocket = serverChannel.socket();
				// Host and port come from whatever config is current at this call; the log line
				// and createFileChannelInfo read the actual port back from the bound socket.
				final InetSocketAddress serverAddress = new InetSocketAddress(
						config.getHostName(), config.getPort());
				serverSocket.bind(serverAddress);

				selector = Selector.open();
				// The listening channel watches only OP_ACCEPT; client channels get their own keys
				// in accept.
				serverKey = serverChannel.register(selector,
						SelectionKey.OP_ACCEPT);
			} catch (Exception e) {
				// Any failure, such as a port already in use, resets these fields and leaves
				// initialized false, so a later call tries again from the start. The channel
				// opened by this call is closed first.
				if (serverChannel != null) {
					try {
						serverChannel.close();
					} catch (IOException closeFailure) {
						// The setup failure is the one logged and raised below.
					}
				}
				serverKey = null;
				selector = null;
				serverChannel = null;
				if (logger.isLoggable(Level.SEVERE)) {
					logger.log(Level.SEVERE,
							"Failed attempting to register the server socket selector",
							e);
				}
				exceptionRaised(e);
				return false;
			}

			if (logger.isLoggable(Level.INFO)) {
				logger.info(String.format("FTC server listening at %s:%d",
						config.getHostName(), serverChannel.socket()
								.getLocalPort()));
			}

			initialized = true;
		}
		return initialized;
	}

	/**
	 * Listen for connections and dispatch them to appropriate handlers as soon
	 * as new socket events needs to be processed, until {@link #stop()} is
	 * called.
	 */
	public void dispatch() {
		// Setup is idempotent, so calling serverSetup before dispatch is allowed.
		if (!serverSetup()) {
			// the failure was already logged by serverSetup
			return;
		}
		// Each pass blocks for at most the select timeout, so stop takes effect within about that
		// interval.
		while (!wasStopped) {
			select();
		}
		// Runs on the dispatch thread once the loop ends, so connections are closed by the same
		// thread that serviced them.
		shutdownConnections();
	}

	/**
	 * One selector pass: waits for ready keys, runs the timeout sweep, then handles each ready key
	 * in turn.
	 */
	private void select() {
		int selectedKeyCount = 0;
		try {
			selectedKeyCount = selector.select(config.getSelectTimeout());
			// The sweep runs even when no key is ready, which lets idle clients be closed on a
			// quiet server; it limits itself to once per select timeout.
			checkTimedOutConnections();

			if (selectedKeyCount == 0) {
				return;
			}
		} catch (IOException e) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING,
						"Failed attempting to select sockets ready for I/O operations",
						e);
			}
			exceptionRaised(e);
			return;
		}

		Iterator<SelectionKey> selectedKeys = selector.selectedKeys()
				.iterator();
		while (selectedKeys.hasNext()) {
			final SelectionKey key = selectedKeys.next();
			// The Selector never clears its selected set, so each key must be removed here or it
			// would be reported again on the next pass.
			selectedKeys.remove();

			// Skips keys cancelled earlier, for example by the timeout sweep that ran just before
			// this loop.
			if (!key.isValid()) {
				continue;
			}

			if (serverKey.equals(key)) {
				if (key.isAcceptable()) {
					accept(key);
				}
			} else {
				// Read is attempted for every selected client key without testing isReadable, so
				// it also runs when only OP_WRITE was ready.
				read(key);

				// read may have closed the connection and cancelled the key, hence the validity
				// check before writing.
				if (key.isValid() && key.isWritable()) {
					write(key);
				}

				// The key validity check comes first because stopConnection clears the attachment,
				// leaving session null. Reading is always wanted, but writing only while the
				// session reports pending output, since a writable socket with OP_WRITE set would
				// make select return at once on every pass.
				final Session session = (Session) key.attachment();
				if (key.isValid() && session.isValid()) {
					int ops = SelectionKey.OP_READ;
					if (session.isWriting()) {
						ops |= SelectionKey.OP_WRITE;
					}
					key.interestOps(ops);
				}
			}
		}
	}

	/**
	 * Closes client connections that have been inactive for longer than
	 * {@link FileServerConfig#getClientTimeout()} and discards channel
	 * requests older than {@link FileServerConfig#getChannelRequestTimeout()}.
	 * <p>
	 * The checks run at most once every
	 * {@link FileServerConfig#getSelectTimeout()} milliseconds.
	 */
	private synchronized void checkTimedOutConnections() {

		final long currentTime = System.currentTimeMillis();

		// save CPU time while waiting for a specific time
		if (currentTime - lastTimeoutCheck < config.getSelectTimeout()) {
			return;
		}
		lastTimeoutCheck = currentTime;

		// The key set includes the server key and keys cancelled since the last select;
		// stopConnection clears their attachment, so both are skipped. Cancelling inside this loop
		// is allowed because cancelled keys leave the set only at the next select.
		final Set<SelectionKey> keys = selector.keys();
		for (SelectionKey key : keys) {
			final Session session = (Session) key.attachment();
			if (session == null) {
				// keys without a session (such as the server key) are skipped
				continue;
			}

			// Example: with the default 70000 ms client timeout, a session last active at t=0 is
			// closed by the first sweep after t=70000.
			final long inactiveTime = currentTime - session.getLastActivity();
			if (inactiveTime > config.getClientTimeout()) {
				if (logger.isLoggable(Level.WARNING)) {
					logger.warning(String.format(
							"Connection to %s will be closed due to inactivity timeout of %d miliseconds",
							session.getChannel().socket()
									.getRemoteSocketAddress(),
							config.getClientTimeout()));
				}
				stopConnection(key, session, ChannelClosedReason.CHANNEL_TIMEOUT);
			}
		}

		final Set<Map.Entry<AccessKey, FileChannelRequestInfo>> channelSet = channels
				.entrySet();
		// An explicit iterator lets expired entries be removed during the walk without a
		// ConcurrentModificationException.
		final Iterator<Map.Entry<AccessKey, FileChannelRequestInfo>> iter = channelSet
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<AccessKey, FileChannelRequestInfo> entry = iter.next();
			FileChannelRequestInfo requestInfo = entry.getValue();
			// Example: with the default 360000 ms request timeout, an unclaimed request created at
			// t=0 is dropped by the first sweep after t=360000, which can come up to one select
			// timeout later.
			long requestAge = currentTime - requestInfo.getCreationTime();
			if (requestAge > config.getChannelRequestTimeout()) {
				if (logger.isLoggable(Level.WARNING)) {
					logger.warning(String
							.format("Channel request for access key %s will be discarded due to "
									+ "timeout of %d miliseconds", entry.getKey(),
									config.getChannelRequestTimeout()));
				}
				iter.remove();
			}
		}
	}

	/**
	 * Closes every registered channel and then the selector. The server key has no session, so
	 * stopConnection closes the listening channel directly.
	 */
	private void shutdownConnections() {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("FTC server is shutting down and will close all connections");
		}

		final Set<SelectionKey> keys = selector.keys();
		for (SelectionKey key : keys) {
			final Session session = (Session) key.attachment();
			stopConnection(key, session, ChannelClosedReason.SERVER_SHUTDOWN);
		}

		try {
			selector.close();
		} catch (IOException e) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING,
						"Failed attempting to close the server socket selector",
						e);
			}
		}

		// Only this reference is dropped; selector and serverKey keep their closed values and
		// initialized stays true, so serverSetup will not bind again on this instance.
		serverChannel = null;

		if (logger.isLoggable(Level.INFO)) {
			logger.info("FTC server shutdown completed");
		}
	}

	/**
	 * Request dispatcher to stop at the next loop execution.
	 */
	public void stop() {
		// Only sets the flag; the connections are closed later by the dispatch thread.
		wasStopped = true;
	}

	/**
	 * Registers a channel request for the given file with a newly generated
	 * {@link AccessKey}.
	 * 
	 * @throws InvalidArraySize
	 *             if fileId length is bigger than {@link #FILEID_MAX_LENGTH}
	 * 
	 * @throws MaxChannelRequestsException
	 *             if number of pending channel requests has reached the limit
	 *             declared at {@link FileServerConfig#getMaxChannelRequests()}
	 *             method
	 */
	public FileChannelAccessInfo createFileChannelInfo(Object requester,
			byte[] fileId) throws InvalidArraySize,
			MaxChannelRequestsException {
		// Delegates with a null access key, so a new one is generated.
		return createFileChannelInfo(requester, fileId, null);
	}

	/**
	 * Registers a channel request for the given file.
	 * 
	 * @param accessKey
	 *            the access key to use, or {@code null} to generate a new one
	 * 
	 * @throws InvalidArraySize
	 *             if fileId length is bigger than {@link #FILEID_MAX_LENGTH}
	 * 
	 * @throws MaxChannelRequestsException
	 *             if number of pending channel requests has reached the limit
	 *             declared at {@link FileServerConfig#getMaxChannelRequests()}
	 *             method
	 */
	public FileChannelAccessInfo createFileChannelInfo(Object requester,
			byte[] fileId, byte[] accessKey) throws InvalidArraySize,
			MaxChannelRequestsException {
		// Passes true for useTransferTo.
		return createFileChannelInfo(requester, fileId, accessKey, true);
	}

	/**
	 * Registers a channel request for the given file.
	 * 
	 * @param accessKey
	 *            the access key to use, or {@code null} to generate a new one
	 * @param useTransferTo
	 *            whether the channel may use transferTo for sending data
	 * 
	 * @throws InvalidArraySize
	 *             if fileId length is bigger than {@link #FILEID_MAX_LENGTH}
	 * @throws MaxChannelRequestsException
	 *             if number of pending channel requests has reached the limit
	 *             declared at {@link FileServerConfig#getMaxChannelRequests()}
	 *             method
	 */
	public synchronized FileChannelAccessInfo createFileChannelInfo(
			Object requester, byte[] fileId, byte[] accessKey,
			boolean useTransferTo) throws InvalidArraySize,
			MaxChannelRequestsException {
		if (fileId == null) {
			throw new IllegalArgumentException("fileId cannot be null");
		}

		// Example: a 255-byte id passes and a 256-byte id throws; an empty array is accepted.
		if (fileId.length > FILEID_MAX_LENGTH) {
			throw new InvalidArraySize(String.format(
					"%s length %d exceed the maximum of %d bytes", "file id",
					fileId.length, FILEID_MAX_LENGTH));
		}

		// Example: with the default limit of 2048, the call is refused once 2048 requests are
		// pending; expired requests free slots only when the sweep removes them.
		if (channels.size() + 1 > config.getMaxChannelRequests()) {
			throw new MaxChannelRequestsException(
					"reached the maximum of " + config.getMaxChannelRequests()
							+ " pending channel requests");
		}

		// A caller-supplied key is used as given; if AccessKey compares it equal to a pending key,
		// put replaces that earlier request without raising the count.
		final AccessKey key = accessKey != null ? new AccessKey(accessKey)
				: new AccessKey();
		final FileChannelRequestInfo fileChannelInfo = new FileChannelRequestInfo(
				requester, fileId);
		fileChannelInfo.useTransferTo(useTransferTo);
		channels.put(key, fileChannelInfo);

		if (logger.isLoggable(Level.INFO)) {
			logger.info(String
					.format("Channel request registered at %d timestamp for access key %s and fileId %s",
							fileChannelInfo.getCreationTime(), key,
							ErrorMessages.hexString(fileId)));
		}
		// Reads the bound port from serverChannel, so this needs a successful serverSetup and no
		// shutdown yet; the host is the configured string, which may be a wildcard such as the
		// default 0.0.0.0.
		return new FileChannelAccessInfo(config.getHostName(),
				serverChannel.socket().getLocalPort(), key.getBytes(), fileId);
	}

	/**
	 * Used to remove the data channel information previously created for an
	 * {@link AccessKey}.
	 */
	public synchronized FileChannelRequestInfo removeFileChannelInfo(
			AccessKey key) {
		// Returns null when the key was unknown, already claimed, or already expired; only an
		// actual removal is logged.
		FileChannelRequestInfo result = channels.remove(key);
		if (result != null && logger.isLoggable(Level.INFO)) {
			logger.info(String
					.format("Channel request discarded at %d timestamp for access key %s and fileId %s",
							System.currentTimeMillis(), key,
							ErrorMessages.hexString(result.getFileId())));
		}
		return result;
	}

	/**
	 * Returns the data channel information for the given access key. In test
	 * mode the request stays registered; otherwise it is removed.
	 * 
	 * @see FileServerConfig#isTestMode()
	 */
	public synchronized FileChannelRequestInfo getFileChannelInfo(AccessKey accessKey) {
		// Outside test mode each request can be claimed once, and a second lookup with the same
		// key returns null; in test mode the entry stays until it is removed or expires.
		if (this.config.isTestMode()) {
			return channels.get(accessKey);
		} else {
			return channels.remove(accessKey);
		}
	}

	/**
	 * Notifies the registered {@link FileServerExceptionHandler}, if any.
	 */
	public void exceptionRaised(Exception e, byte[] fileId) {
		if (exceptionHandler != null) {
			exceptionHandler.exceptionRaised(e, fileId);
		}
	}

	public void exceptionRaised(Exception e) {
		if (exceptionHandler != null) {
			exceptionHandler.exceptionRaised(e);
		}
	}

	/**
	 * Accepts pending connections, gives each one a Session registered for OP_READ, and flags any
	 * connection beyond the client limit.
	 */
	private void accept(SelectionKey key) {
		final ServerSocketChannel serverChannel = (ServerSocketChannel) key
				.channel();
		SocketChannel socketChannel = null;
		try {

			// In non-blocking mode accept returns null when nothing is pending, which ends the
			// loop.
			while ((socketChannel = serverChannel.accept()) != null) {
				socketChannel.configureBlocking(false);

				final Session session = new Session(socketChannel, this);
				session.markLastActivity();
				socketChannel.register(selector, SelectionKey.OP_READ, session);

				final SocketAddress clientAddress = socketChannel.socket()
						.getRemoteSocketAddress();
				// Subtracts one for the server key; the new channel is already registered and
				// counted, as are keys cancelled since the last select. Example: with maxClients
				// 150, a 151st client gives clients=151 and is flagged.
				final int clients = selector.keys().size() - 1;
				if (clients > config.getMaxClients()) {
					if (logger.isLoggable(Level.WARNING)) {
						logger.warning(String
								.format("Refusing connection from %s because server reached the maximum of %d clients",
										clientAddress, config.getMaxClients()));
					}
					// The refused connection stays registered with its session flagged, and no
					// further pending connections are accepted in this event.
					session.setMaxClientsReached(true);
					return;
				} else if (logger.isLoggable(Level.INFO)) {
					logger.info(String.format(
							"Client connected %s (%d of %d allowed)",
							clientAddress, clients, config.getMaxClients()));
				}

				// By default one connection is accepted per event; the key stays acceptable, so
				// the rest are taken on later passes.
				if (!config.acceptMaxPossible()) {
					return;
				}
			}
			// Normal exit; the closing code below runs only after a caught exception.
			return;
		} catch (IOException e) {
			if (logger.isLoggable(Level.SEVERE)) {
				StringBuilder details = new StringBuilder();
				if (socketChannel != null) {
					details.append(" of client ");
					details.append(socketChannel.socket()
							.getRemoteSocketAddress());
				}
				logger.log(Level.SEVERE,
						String.format("Failed accepting connection%s",
								details.toString()), e);
			}
			exceptionRaised(e);
		} catch (OutOfMemoryError e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "No resources available", e);
			}
		}
		// socketChannel still refers to the channel accepted last, which may already be registered
		// with a session; closing it also cancels its key.
		if (socketChannel != null) {
			final SocketAddress clientAddress = socketChannel.socket()
					.getRemoteSocketAddress();
			try {
				socketChannel.close();

				if (logger.isLoggable(Level.WARNING)) {
					logger.warning(String.format(
							"Discarding connection of client %s after server failure",
							clientAddress));
				}
			} catch (IOException e) {
				if (logger.isLoggable(Level.SEVERE)) {
					logger.log(Level.SEVERE, String.format(
							"Failed to close connection %s after server failure",
							clientAddress), e);
				}
				exceptionRaised(e);
			}
		}
	}

	/**
	 * Hands the key to the session's current State. A missing state or a false return closes the
	 * connection; an exception is reported, with the fileId when the session holds request info,
	 * and then the connection is closed.
	 */
	private void read(SelectionKey key) {
		final Session session = (Session) key.attachment();

		State currentState = null;
		try {
			currentState = session.getCurrentState();
			// A null state is treated like a failed read.
			if (currentState == null || !currentState.read(session)) {
				if (logger.isLoggable(Level.WARNING)) {
					logger.warning(String.format(
							"Connection to %s will be closed due to channel error in %s",
							getAddress(session), getStateId(currentState)));
				}
				stopConnection(key, session, ChannelClosedReason.CHANNEL_ERROR);
			}
		} catch (Exception e) {
			final String currentStateId = getStateId(currentState);
			if ((session != null) && (session.getFileChannelInfo() != null)) {
				final byte[] fileId = session.getFileChannelInfo().getFileId();
				if (logger.isLoggable(Level.SEVERE)) {
					logger.log(
							Level.SEVERE,
							String.format(
									"Unexpected exception during read operation of %s state (connection %s) for fileId %s",
									currentStateId, session.getChannel()
											.socket().getRemoteSocketAddress(),
									ErrorMessages.hexString(fileId)), e);
				}
				exceptionRaised(e, fileId);
			} else {
				if (logger.isLoggable(Level.SEVERE)) {
					logger.log(
							Level.SEVERE,
							String.format(
									"Unexpected exception during read operation of %s state (connection %s)",
									currentStateId, getAddress(session)), e);
				}
				exceptionRaised(e);
			}
			stopConnection(key, session, ChannelClosedReason.CHANNEL_ERROR);
		}
	}

	/**
	 * Lets the session's current {@link State} write pending data; the
	 * connection is closed when the state reports a failure or an exception
	 * is raised.
	 */
	private void write(SelectionKey key) {
		final Session session = (Session) key.attachment();

		State currentState = null;
		try {
			currentState = session.getCurrentState();
			if (currentState == null || !currentState.write(session)) {
				if (logger.isLoggable(Level.WARNING)) {
					logger.warning(String.format(
							"Connection to %s will be closed due to channel error in %s",
							getAddress(session), getStateId(currentState)));
				}
				stopConnection(key, session, ChannelClosedReason.CHANNEL_ERROR);
			}
		} catch (Exception e) {
			// Same error handling as read: the handler gets the fileId only when the session holds
			// request info.
			final String currentStateId = getStateId(currentState);
			if ((session != null) && (session.getFileChannelInfo() != null)) {
				final byte[] fileId = session.getFileChannelInfo().getFileId();
				if (logger.isLoggable(Level.SEVERE)) {
					logger.log(
							Level.SEVERE,
							String.format(
									"Unexpected exception during write operation of %s state (connection %s) for fileId %s",
									currentStateId, session.getChannel()
											.socket().getRemoteSocketAddress(),
									ErrorMessages.hexString(fileId)), e);
				}
				exceptionRaised(e, fileId);
			} else {
				if (logger.isLoggable(Level.SEVERE)) {
					logger.log(
							Level.SEVERE,
							String.format(
									"Unexpected exception during write operation of %s state (connection %s)",
									currentStateId, getAddress(session)), e);
				}
				exceptionRaised(e);
			}
			stopConnection(key, session, ChannelClosedReason.CHANNEL_ERROR);
		}
	}

	/**
	 * Used only in log messages; a null state appears as <unknown>.
	 */
	private String getStateId(State currentState) {
		return (currentState != null) ? currentState.getClass()
				.getCanonicalName() : "<unknown>";
	}

	private String getAddress(Session session) {
		return (session != null) ? session.getChannel().socket()
				.getRemoteSocketAddress().toString()
				: "<no client attached>";
	}

	/**
	 * A session closes itself with the given reason; a key without a session has its channel
	 * closed directly, which is how the listening channel is closed during shutdown.
	 */
	private void stopConnection(SelectionKey key, Session session,
			ChannelClosedReason reason) {
		if (session != null) {
			session.close(reason);
		} else {
			try {
				key.channel().close();
			} catch (IOException e) {
				if (logger.isLoggable(Level.WARNING)) {
					logger.log(Level.WARNING, String.format(
							"Failed to close connection %s after server failure",
							"<no session associated>"), e);
				}
				exceptionRaised(e);
			}
		}
		// Clearing the attachment makes later loops skip this key, since a cancelled key stays in
		// the selector's key set until the next select.
		key.attach(null);
		key.cancel();
	}

	public FileServerConfig getConfig() {
		return config;
	}

	public void setConfig(FileServerConfig config) {
		// Does not bind again. After setup, new limits and timeouts apply on their next use, and
		// createFileChannelInfo reports the new host name with the old bound port.
		this.config = config;
	}

	/**
	 * @return current instance of exception observer that is observing all
	 *         exceptions raised by this server
	 */
	public FileServerExceptionHandler getExceptionHandler() {
		return exceptionHandler;
	}

	public void setExceptionHandler(FileServerExceptionHandler exceptionHandler) {
		this.exceptionHandler = exceptionHandler;
	}

}
