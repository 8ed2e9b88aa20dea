/*
 * Declares the settings a FileServer reads: the bind host and port used by serverSetup, the select
 * interval that also paces timeout sweeps, client and pending-request timeouts and limits, accept
 * behaviour, and test mode. Time values are in milliseconds, because FileServer passes them to
 * Selector.select and compares them with differences of System.currentTimeMillis. The log level
 * and log file members are deprecated; FileServer logs through java.util.logging.
 */
package obritix.ftc_1_4.server;

import java.util.logging.Level;

/**
 * Interface declaring all configurations supported in the server instances
 * launching.
 */
public interface FileServerConfig {

	/**
	 * Host address to bind this server for accepting clients.
	 */
	public String getHostName();

	/**
	 * Takes effect only if set before FileServer.serverSetup binds; the value is also returned to
	 * callers of createFileChannelInfo.
	 */
	void setHostName(String hostName);

	/**
	 * Port to bind this server for accepting clients.
	 */
	public int getPort();

	/**
	 * Read only when serverSetup binds.
	 */
	void setPort(int port);

	/**
	 * Time interval expected when selecting any events at
	 * {@link FileServer#dispatch()}.
	 */
	public long getSelectTimeout();

	/**
	 * Also the minimum gap between two timeout sweeps; zero would make Selector.select block until
	 * some event arrives.
	 */
	void setSelectTimeout(long selectTimeout);

	/**
	 * Value indicating how many miliseconds a pending channel request is kept
	 * by the server before being discarded.
	 */
	public long getChannelRequestTimeout();

	void setChannelRequestTimeout(long channelRequestTimeout);

	/**
	 * Value indicating how many miliseconds a client connection can be kept
	 * inactive before being closed.
	 */
	public long getClientTimeout();

	void setClientTimeout(long clientTimeout);

	/**
	 * Maximum number of clients that can be served by this server instance.
	 */
	public int getMaxClients();

	/**
	 * FileServer compares this with the number of registered keys minus the server key and flags
	 * the connection that goes over it.
	 */
	void setMaxClients(int maxClients);

	/**
	 * Maximum number of pending client channel requests that can be
	 * maintained by this server instance.
	 */
	public int getMaxChannelRequests();

	/**
	 * A new request is refused when the pending count already equals this value.
	 */
	void setMaxChannelRequests(int maxChannelRequests);

	/**
	 * Size of memory buffer for client data.
	 */
	public int getClientBufferSize();

	void setClientBufferSize(int clientBufferSize);

	/**
	 * Indicates that the server should accept as many pending connections as
	 * possible on each accept event, instead of a single one.
	 */
	public boolean acceptMaxPossible();

	void setAcceptMaxPossible(boolean acceptMaxPossible);

	/**
	 * In test mode channel requests are kept registered after being retrieved,
	 * allowing inspection of internal server state.
	 */
	public boolean isTestMode();

	/**
	 * When true, getFileChannelInfo leaves requests in place, so one access key can be claimed
	 * repeatedly until it expires.
	 */
	void setTestMode(boolean testMode);

	/**
	 * Log level
	 */
	@Deprecated
	public void setLoglevel(Level loglevel);

	/**
	 * Log filename
	 */
	@Deprecated
	public void setOutputLogFilename(String filename);

	/**
	 * Log level
	 */
	@Deprecated
	public Level getLoglevel();

	/**
	 * Log filename
	 */
	@Deprecated
	public String getOutputLogFilename();

	/**
	 * Chunk size (in bytes) to write data to channel
	 */
	public int getChunkSize();

	/**
	 * Chunk size (in bytes) to write data to channel
	 */
	public void setChunkSize(int chunkSize);
}
