package obritix.ftc_1_4.server;

import obritix.ftc_1_4.common.IDataChannel;
import obritix.ftc_1_4.common.exception.FailureException;
import obritix.ftc_1_4.common.exception.PermissionException;

/**
 * Implemented by the application to open the files that clients ask a
 * {@link FileServer} for.
 */
public interface DataChannelProvider {

	/**
	 * Opens the file of a channel request.
	 * 
	 * @param requester
	 *            the requester given to createFileChannelInfo
	 * @param fileId
	 *            the fileId given to createFileChannelInfo
	 * @param readOnly
	 *            whether the client opens the file for reading only
	 * @return the data channel, or {@code null} when the file was not found
	 */
	public IDataChannel createFileChannel(Object requester, byte[] fileId,
			boolean readOnly) throws FailureException, PermissionException;
}
