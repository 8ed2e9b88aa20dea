/*
 * Records a pending request's requester and fileId, and stamps its creation time in milliseconds
 * when constructed.
 */
package obritix.ftc_1_4.server;

/**
 * A pending channel request: who asked for which file, and when.
 */
public class FileChannelRequestInfo {

	private final Object requester;
	private final byte[] fileId;
	private final long creationTime;
	/**
	 * Mutable, unlike the other fields; false until useTransferTo(true) is called.
	 */
	private boolean useTransferTo;

	public FileChannelRequestInfo(Object requester, byte[] fileId) {
		this.requester = requester;
		this.fileId = fileId;
		this.creationTime = System.currentTimeMillis();
	}

	public Object getRequester() {
		return requester;
	}

	public byte[] getFileId() {
		return fileId;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void useTransferTo(boolean useTransferTo) {
		this.useTransferTo = useTransferTo;
	}

	public boolean useTransferTo() {
		return useTransferTo;
	}
}
