/*
 * Serves files of a folder to clients over the FTC protocol, with the folder's files as data
 * channels. main builds a FileServer whose provider reads each requested fileId as a UTF-8 name
 * under DIR and wraps the opened file in a FileDataChannel. After serverSetup succeeds, dispatch
 * runs on its own thread while the main thread turns each line of standard input into a channel
 * request and prints its access line. End of input stops the server and waits for the dispatcher
 * to return.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;

import obritix.ftc_1_4.common.IDataChannel;
import obritix.ftc_1_4.common.exception.FailureException;
import obritix.ftc_1_4.common.exception.InvalidArraySize;
import obritix.ftc_1_4.common.exception.PermissionException;
import obritix.ftc_1_4.server.DataChannelProvider;
import obritix.ftc_1_4.server.ErrorMessages;
import obritix.ftc_1_4.server.FileChannelAccessInfo;
import obritix.ftc_1_4.server.FileServer;
import obritix.ftc_1_4.server.MaxChannelRequestsException;

/**
 * Serves the files of a folder: java -cp target/classes example/FileServerExample.java DIR PORT.
 * Reads file names from standard input, one a line, and prints for each the line a client uses:
 * host, port, access key in hex and fileId. The end of input stops the server.
 */
public class FileServerExample {

	/**
	 * A file opened for a client, over a RandomAccessFile.
	 */
	static class FileDataChannel implements IDataChannel {

		private final RandomAccessFile file;
		private final boolean readOnly;

		FileDataChannel(RandomAccessFile file, boolean readOnly) {
			this.file = file;
			this.readOnly = readOnly;
		}

		public short supportedOperations() {
			// Read-only leaves out 0x02, since the size cannot be set: read-only gives 0x98,
			// read-write gives 0x9A.
			return (short) (readOnly ? 0x08 | 0x10 | 0x80 : 0x02 | 0x08 | 0x10 | 0x80);
		}

		public long getPosition() throws IOException {
			return file.getFilePointer();
		}

		public void setPosition(long position) throws IOException {
			file.seek(position);
		}

		public long remaining() throws IOException {
			// Zero at the end of the file, for example length 100 with the pointer at 100;
			// negative after a seek past the end.
			return file.length() - file.getFilePointer();
		}

		public int read(ByteBuffer buffer) throws IOException {
			// The RandomAccessFile's channel shares its file pointer, so this read also advances
			// getPosition.
			return file.getChannel().read(buffer);
		}

		public long transferTo(long position, long count, WritableByteChannel target)
				throws IOException {
			// FileChannel.transferTo with an explicit position leaves the channel position
			// unchanged, as the interface requires.
			return file.getChannel().transferTo(position, count, target);
		}

		public void setSize(long size) throws IOException {
			file.setLength(size);
		}

		public void close() throws IOException {
			file.close();
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: FileServerExample DIR PORT");
			System.exit(2);
		}
		final File dir = new File(args[0]);
		final FileServer server = new FileServer(new DataChannelProvider() {
			public IDataChannel createFileChannel(Object requester, byte[] fileId,
					boolean readOnly) throws FailureException, PermissionException {
				// The fileId bytes are decoded as UTF-8 and resolved relative to DIR.
				final File file = new File(dir, new String(fileId, StandardCharsets.UTF_8));
				if (!file.isFile()) {
					// A missing path or a non-regular file gives null, which the provider contract
					// means as file not found.
					return null;
				}
				// Write access is checked before opening, so a read-write request for an
				// unwritable file fails as a permission error and not as an IOException.
				if (!readOnly && !file.canWrite()) {
					throw new PermissionException(file.getName() + " cannot be written");
				}
				try {
					return new FileDataChannel(new RandomAccessFile(file, readOnly ? "r" : "rw"),
							readOnly);
				} catch (IOException e) {
					// The IOException's message becomes the FailureException message, which goes
					// to the client.
					throw new FailureException(e.getMessage());
				}
			}
		});
		server.getConfig().setHostName("127.0.0.1");
		// A non-numeric PORT throws NumberFormatException and ends main.
		server.getConfig().setPort(Integer.parseInt(args[1]));
		// serverSetup logs the port it bound: "FTC server listening at 127.0.0.1:PORT".
		if (!server.serverSetup()) {
			// Exit code 1 for failed setup, separate from 2 for bad arguments.
			System.exit(1);
		}
		// dispatch runs on a separate thread because the main thread blocks in readLine.
		final Thread dispatcher = new Thread(server::dispatch);
		dispatcher.start();

		final BufferedReader names = new BufferedReader(new InputStreamReader(System.in,
				StandardCharsets.UTF_8));
		for (String name; (name = names.readLine()) != null;) {
			// Blank lines register no request.
			if (name.isEmpty()) {
				continue;
			}
			try {
				// The requester is null; this provider never reads it.
				final FileChannelAccessInfo info = server.createFileChannelInfo(null,
						name.getBytes(StandardCharsets.UTF_8));
				System.out.printf("%s %d %s %s%n", info.getHost(), info.getPort(),
						ErrorMessages.hexString(info.getAccessKey()), name);
			} catch (InvalidArraySize | MaxChannelRequestsException e) {
				System.out.println(e.getMessage());
			}
		}
		server.stop();
		// Waits until dispatch returns after stop.
		dispatcher.join();
	}
}
