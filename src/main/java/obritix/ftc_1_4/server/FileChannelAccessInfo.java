package obritix.ftc_1_4.server;

/**
 * What a client needs to reach a registered channel request: the server's host
 * and port, the access key and the fileId.
 */
public class FileChannelAccessInfo {

	private final String host;
	private final int port;
	private final byte[] accessKey;
	private final byte[] fileId;

	public FileChannelAccessInfo(String host, int port, byte[] accessKey,
			byte[] fileId) {
		this.host = host;
		this.port = port;
		this.accessKey = accessKey;
		this.fileId = fileId;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public byte[] getAccessKey() {
		return accessKey;
	}

	public byte[] getFileId() {
		return fileId;
	}
}
