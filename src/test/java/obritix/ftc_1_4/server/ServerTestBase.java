package obritix.ftc_1_4.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obritix.ftc_1_4.common.IDataChannel;
import obritix.ftc_1_4.common.exception.DataChannelException;
import obritix.ftc_1_4.common.exception.FailureException;
import obritix.ftc_1_4.common.exception.PermissionException;

import org.junit.After;

/**
 * Runs a FileServer on 127.0.0.1 with a port the system picks, as an
 * application does, and talks to it as a client does.
 */
public abstract class ServerTestBase {

	/** The application's data channel, over a byte array. */
	static class MemoryChannel implements IDataChannel {
		/**
		 * Fields stay package-visible so tests can inspect the bytes, position and closed flag
		 * after the server used the channel.
		 */
		byte[] data;
		int position;
		short operations;
		volatile boolean closed;
		/**
		 * When set, setPosition and setSize throw it instead of acting.
		 */
		DataChannelException failure;

		MemoryChannel(byte[] data, int operations) {
			this.data = data;
			// Narrowed to short because supportedOperations returns a short.
			this.operations = (short) operations;
		}

		public short supportedOperations() {
			return operations;
		}

		public long getPosition() {
			return position;
		}

		public void setPosition(long position) throws DataChannelException {
			if (failure != null) {
				throw failure;
			}
			this.position = (int) position;
		}

		public long remaining() {
			return data.length - position;
		}

		public int read(ByteBuffer buffer) {
			if (position >= data.length) {
				return -1;
			}
			// Copies as much as both sides allow: with 10 bytes, position 4 and 100 bytes of
			// buffer space, 6 bytes move.
			int n = Math.min(buffer.remaining(), data.length - position);
			buffer.put(data, position, n);
			position += n;
			return n;
		}

		public long transferTo(long position, long count, WritableByteChannel target)
				throws IOException {
			// Works from the given position without touching the channel's own position, clamps
			// count to the data's end and writes once; with 10 bytes, position 3 and count 100, it
			// offers 7 bytes and returns what the target accepted.
			return target.write(ByteBuffer.wrap(data, (int) position,
					(int) Math.min(count, data.length - position)));
		}

		public void setSize(long size) throws DataChannelException {
			if (failure != null) {
				throw failure;
			}
			// copyOf truncates when shrinking and pads with zero bytes when growing.
			data = Arrays.copyOf(data, (int) size);
		}

		public void close() {
			closed = true;
		}
	}

	/** What the provider was asked, and what it answers. */
	volatile Object askedRequester;
	/**
	 * Volatile because the dispatcher thread and the test thread both read and write these fields.
	 */
	volatile byte[] askedFileId;
	volatile Boolean askedReadOnly;
	volatile MemoryChannel channel;
	volatile Exception openFailure;

	/**
	 * Each entry is {exception, fileId}, with a null fileId when the one-argument callback is
	 * used; the handler adds under the list's lock.
	 */
	final List<Object[]> raised = new ArrayList<Object[]>();

	FileServer server;
	Thread dispatcher;

	FileServerConfig config() {
		FileServerConfig config = new FileServerConfigImpl();
		config.setHostName("127.0.0.1");
		// Port 0 lets the system choose a free port; the short select timeout keeps the dispatch
		// loop polling often.
		config.setPort(0);
		config.setSelectTimeout(20);
		return config;
	}

	FileServer start(FileServerConfig config) throws IOException {
		server = new FileServer(new DataChannelProvider() {
			public IDataChannel createFileChannel(Object requester, byte[] fileId,
					boolean readOnly) throws FailureException, PermissionException {
				askedRequester = requester;
				askedFileId = fileId;
				askedReadOnly = readOnly;
				// Only the two checked types createFileChannel may throw are rethrown; any other
				// openFailure is ignored and the channel is returned.
				if (openFailure instanceof FailureException) {
					throw (FailureException) openFailure;
				}
				if (openFailure instanceof PermissionException) {
					throw (PermissionException) openFailure;
				}
				return channel;
			}
		});
		server.setConfig(config);
		server.setExceptionHandler(new FileServerExceptionHandler() {
			public void exceptionRaised(Exception e, byte[] fileId) {
				synchronized (raised) {
					raised.add(new Object[] { e, fileId });
				}
			}

			public void exceptionRaised(Exception e) {
				exceptionRaised(e, null);
			}
		});
		// The dispatcher starts only when setup succeeds, so after a failed bind it stays null and
		// stopServer does nothing.
		if (server.serverSetup()) {
			dispatcher = new Thread(new Runnable() {
				public void run() {
					server.dispatch();
				}
			});
			dispatcher.start();
		}
		return server;
	}

	@After
	public void stopServer() throws InterruptedException {
		if (dispatcher != null) {
			server.stop();
			dispatcher.join(5000);
		}
	}

	/** A client connection that has sent its access key. */
	static class Client {
		final Socket socket;
		final DataInputStream in;
		final DataOutputStream out;
		String message;

		Client(FileChannelAccessInfo info) throws IOException {
			socket = new Socket("127.0.0.1", info.getPort());
			// A 5-second read timeout turns a silent server into a failed read instead of a hang.
			socket.setSoTimeout(5000);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			// write(int) sends one byte, so the length prefix holds 0 to 255; a 16-byte key goes
			// out as the byte 16 followed by its 16 bytes.
			out.write(info.getAccessKey().length);
			out.write(info.getAccessKey());
		}

		/** Reads a result: 0 for success, else the error code. */
		int result() throws IOException {
			// A first byte of 1 means success; anything else is followed by an int code, an int
			// length and that many UTF-8 message bytes.
			if (in.readByte() == 1) {
				return 0;
			}
			int code = in.readInt();
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			message = new String(bytes, "UTF-8");
			return code;
		}

		/** Sends an operation with its long argument, if any. */
		Client send(int operation, long... values) throws IOException {
			// The operation goes out as one byte, then each value as an 8-byte big-endian long.
			out.write(operation);
			for (long value : values) {
				out.writeLong(value);
			}
			return this;
		}

		boolean closedByServer() throws IOException {
			// -1 means the server closed its side; if nothing arrives, the socket timeout throws
			// instead.
			return in.read() == -1;
		}
	}
}
