/*
 * Stores each FileServerConfig setting in a mutable field that starts at a default and is returned
 * or replaced as given; only setOutputLogFilename ignores a null argument.
 */
package obritix.ftc_1_4.server;

import java.util.logging.Level;

public class FileServerConfigImpl implements FileServerConfig {

	/**
	 * Wildcard address, so by default the server listens on all local interfaces; FileServer also
	 * returns this string in FileChannelAccessInfo.
	 */
	private String hostName = "0.0.0.0";
	private int port = 25555;
	/**
	 * 5 seconds per select, and also between two timeout sweeps.
	 */
	private long selectTimeout = 5000;
	/**
	 * 70 seconds of inactivity before a client connection is closed.
	 */
	private long clientTimeout = 70000;
	private int maxClients = 150;
	/**
	 * 1048576 bytes, that is 1 MiB.
	 */
	private int clientBufferSize = 1048576;
	private boolean acceptMaxPossible = false;
	private boolean testMode = false;
	private Level loglevel = Level.WARNING;
	private String logFilename = "./fileserver.log";
	/**
	 * 360000 ms, that is 6 minutes, before an unclaimed request is discarded.
	 */
	private long channelRequestTimeout = 360000;
	private int maxChannelRequests = 2048;
	private int chunkSize = 1048576;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public long getSelectTimeout() {
		return selectTimeout;
	}

	public void setSelectTimeout(long selectTimeout) {
		this.selectTimeout = selectTimeout;
	}

	public long getClientTimeout() {
		return clientTimeout;
	}

	public void setClientTimeout(long clientTimeout) {
		this.clientTimeout = clientTimeout;
	}

	public int getMaxClients() {
		return maxClients;
	}

	public void setMaxClients(int maxClients) {
		this.maxClients = maxClients;
	}

	public int getClientBufferSize() {
		return clientBufferSize;
	}

	public void setClientBufferSize(int clientBufferSize) {
		this.clientBufferSize = clientBufferSize;
	}

	public boolean acceptMaxPossible() {
		return acceptMaxPossible;
	}

	public void setAcceptMaxPossible(boolean value) {
		this.acceptMaxPossible = value;
	}

	public boolean isTestMode() {
		return testMode;
	}

	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	@Deprecated
	public void setLoglevel(Level loglevel) {
		this.loglevel = loglevel;
	}

	@Deprecated
	public void setOutputLogFilename(String filename) {
		// A null name is ignored and the previous one is kept.
		if (filename != null) {
			this.logFilename = filename;
		}
	}

	@Deprecated
	public Level getLoglevel() {
		return this.loglevel;
	}

	@Deprecated
	public String getOutputLogFilename() {
		return this.logFilename;
	}

	public long getChannelRequestTimeout() {
		return channelRequestTimeout;
	}

	public void setChannelRequestTimeout(long value) {
		this.channelRequestTimeout = value;
	}

	public int getMaxChannelRequests() {
		return maxChannelRequests;
	}

	public void setMaxChannelRequests(int maxChannelRequests) {
		this.maxChannelRequests = maxChannelRequests;
	}

	@Override
	public int getChunkSize() {
		return chunkSize;
	}

	@Override
	public void setChunkSize(int value) {
		this.chunkSize = value;

	}
}
