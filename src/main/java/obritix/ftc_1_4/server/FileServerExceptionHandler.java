/*
 * Lets an application observe exceptions that FileServer catches and logs, with or without the
 * fileId of the affected request.
 */
package obritix.ftc_1_4.server;

/**
 * Observer notified of exceptions raised by a {@link FileServer}.
 */
public interface FileServerExceptionHandler {

	/**
	 * Called when an exception is raised while handling a connection
	 * associated with the given file id.
	 */
	public void exceptionRaised(Exception e, byte[] fileId);

	public void exceptionRaised(Exception e);

}
