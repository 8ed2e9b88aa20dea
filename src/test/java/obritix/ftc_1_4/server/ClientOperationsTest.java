/*
 * Drives FileServer end to end over sockets with the base class's Client, MemoryChannel and
 * recorded provider calls. The tests cover key validation and reuse, the client limit, results of
 * opening, chunked reads both through transferTo and through the buffer, setting position and
 * size, timeouts, and closing the data channel when a connection ends. Each test starts a server
 * from config(), registers requests with createFileChannelInfo, and checks the result codes the
 * client reads, with 0 for success.
 */
package obritix.ftc_1_4.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import obritix.ftc_1_4.common.exception.DataChannelException;
import obritix.ftc_1_4.common.exception.FailureException;
import obritix.ftc_1_4.common.exception.PermissionException;
import obritix.ftc_1_4.common.logic.ErrorCode;
import obritix.ftc_1_4.server.states.v1_4.GetOperationState;

import org.junit.Test;

/**
 * A client's operations over a socket, through FileServer.dispatch.
 */
public class ClientOperationsTest extends ServerTestBase {

	/**
	 * The read-write flag set of FileDataChannel, 0x9A.
	 */
	static final int ALL_OPERATIONS = 0x02 | 0x08 | 0x10 | 0x80;

	/**
	 * data[i] equals i, so any slice shows its own offsets; for example, bytes 10 to 49 hold the
	 * values 10 to 49.
	 */
	final byte[] data = new byte[100];
	{
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
	}

	/** Connects with a new key and opens the file read-write. */
	Client open(int operations, boolean useTransferTo) throws Exception {
		// A fresh copy for each open, so a SET_SIZE in one test leaves data at 100 bytes.
		channel = new MemoryChannel(data.clone(), operations);
		Client client = new Client(server.createFileChannelInfo("app", "f".getBytes(), null,
				useTransferTo));
		assertEquals(0, client.result());
		assertEquals(0, client.send(GetOperationState.OPEN_READ_WRITE).result());
		// A successful open answers with the channel's operation flags as a short.
		assertEquals(operations, client.in.readShort());
		return client;
	}

	/** Reads count bytes as chunks, checking that none is over the chunk size. */
	byte[] read(Client client, long position, int count) throws Exception {
		// A position of -1 reads from the current position, as the checks after SET_POSITION 60
		// show.
		client.send(GetOperationState.READ, position, count);
		byte[] bytes = new byte[count];
		// Each chunk arrives as a result, an int length and that many bytes, until count bytes are
		// in.
		for (int done = 0; done < count;) {
			assertEquals(0, client.result());
			int chunk = client.in.readInt();
			// 16 is the chunk size that the transfer test sets.
			assertTrue(chunk <= 16);
			client.in.readFully(bytes, done, chunk);
			done += chunk;
		}
		return bytes;
	}

	@Test
	public void connectWithAccessKey() throws Exception {
		start(config());
		FileChannelAccessInfo info = server.createFileChannelInfo("app", "f".getBytes());
		Client client = new Client(info);
		assertEquals(0, client.result());
		// Created before OPEN_READ_ONLY, the step that asks for it.
		channel = new MemoryChannel(data, 0);
		assertEquals(0, client.send(GetOperationState.OPEN_READ_ONLY).result());

		// A claimed key cannot be used again.
		Client again = new Client(info);
		assertEquals(ErrorCode.INVALID_KEY.getCode(), again.result());
		assertTrue(again.closedByServer());
		// A two-byte key that was never issued also gets INVALID_KEY.
		info = new FileChannelAccessInfo("", info.getPort(), new byte[] { 1, 2 }, null);
		Client unknown = new Client(info);
		assertEquals(ErrorCode.INVALID_KEY.getCode(), unknown.result());
		assertTrue(unknown.closedByServer());
	}

	@Test
	public void clientPastMaxClientsIsRefused() throws Exception {
		FileServerConfig config = config();
		// With one slot, the first connection holds it, so the second is refused although its key
		// is valid.
		config.setMaxClients(1);
		start(config);
		Client first = new Client(server.createFileChannelInfo("app", "f".getBytes()));
		assertEquals(0, first.result());
		Client second = new Client(server.createFileChannelInfo("app", "f".getBytes()));
		assertEquals(ErrorCode.MAX_CLIENTS_REACHED.getCode(), second.result());
		assertTrue(second.closedByServer());
	}

	@Test
	public void openReadOnlyAndReadWrite() throws Exception {
		start(config());
		Client client = open(ALL_OPERATIONS, true);
		assertEquals("app", askedRequester);
		assertArrayEquals("f".getBytes(), askedFileId);
		assertFalse(askedReadOnly);
		// A second open on the same connection, this time read-only.
		assertEquals(0, client.send(GetOperationState.OPEN_READ_ONLY).result());
		assertTrue(askedReadOnly);
		assertEquals(ALL_OPERATIONS, client.in.readShort());
	}

	@Test
	public void failedOpenAnswersAndCloses() throws Exception {
		start(config());
		// null stands for the provider returning null, which maps to FILE_NOT_FOUND; the other
		// entries map by index to codes.
		Exception[] failures = { null, new FailureException("disk gone"),
				new PermissionException("read only") };
		ErrorCode[] codes = { ErrorCode.FILE_NOT_FOUND, ErrorCode.FAILURE, ErrorCode.NO_PERMISSION };
		for (int i = 0; i < failures.length; i++) {
			openFailure = failures[i];
			Client client = new Client(server.createFileChannelInfo("app", "f".getBytes()));
			assertEquals(0, client.result());
			assertEquals(codes[i].getCode(), client.send(GetOperationState.OPEN_READ_ONLY).result());
			if (failures[i] != null) {
				assertEquals(failures[i].getMessage(), client.message);
			}
			assertTrue(client.closedByServer());
		}
	}

	@Test
	public void readInChunksThroughTransferToAndBuffer() throws Exception {
		FileServerConfig config = config();
		// With 16-byte chunks, a 40-byte read arrives as 16, 16 and 8.
		config.setChunkSize(16);
		start(config);
		// The same sequence runs once with transferTo and once through the buffer.
		for (boolean useTransferTo : new boolean[] { true, false }) {
			Client client = open(ALL_OPERATIONS, useTransferTo);
			assertArrayEquals(Arrays.copyOfRange(data, 10, 50), read(client, 10, 40));
			assertEquals(0, client.send(GetOperationState.SET_POSITION, 60).result());
			// -1 continues from 60, giving bytes 60 to 89.
			assertArrayEquals(Arrays.copyOfRange(data, 60, 90), read(client, -1, 30));

			// Position 100 equals the length, so nothing remains and READ answers END_OF_FILE.
			assertEquals(0, client.send(GetOperationState.SET_POSITION, 100).result());
			client.send(GetOperationState.READ, -1, 10);
			assertEquals(ErrorCode.END_OF_FILE.getCode(), client.result());
			// Only 10 of the 20 bytes from 90 exist: one 10-byte chunk, then END_OF_FILE.
			client.send(GetOperationState.READ, 90, 20);
			assertEquals(0, client.result());
			assertEquals(10, client.in.readInt());
			client.in.readFully(new byte[10]);
			assertEquals(ErrorCode.END_OF_FILE.getCode(), client.result());
			// After END_OF_FILE the connection still serves reads; here 0 to 4, then 5 to 9 from
			// the current position.
			assertArrayEquals(Arrays.copyOfRange(data, 0, 5), read(client, 0, 5));
			assertArrayEquals(Arrays.copyOfRange(data, 5, 10), read(client, -1, 5));
		}
	}

	@Test
	public void readWithoutLengthIsUnsupported() throws Exception {
		start(config());
		// Without 0x10 READ is unsupported, but 0x08 still lets SET_POSITION succeed on the same
		// connection.
		Client client = open(0x08 | 0x80, true);
		client.send(GetOperationState.READ, 0, 10);
		assertEquals(ErrorCode.UNSUPPORTED_OPERATION.getCode(), client.result());
		assertEquals(0, client.send(GetOperationState.SET_POSITION, 3).result());
		assertEquals(3, channel.position);
	}

	@Test
	public void setPositionAndSize() throws Exception {
		start(config());
		Client client = open(ALL_OPERATIONS, true);
		assertEquals(0, client.send(GetOperationState.SET_POSITION, 42).result());
		assertEquals(42, channel.position);
		assertEquals(0, client.send(GetOperationState.SET_SIZE, 7).result());
		assertEquals(7, channel.data.length);

		// The injected failure makes both operations answer FAILURE, with the exception's message.
		channel.failure = new DataChannelException("no seek");
		assertEquals(ErrorCode.FAILURE.getCode(), client.send(GetOperationState.SET_POSITION, 1).result());
		assertEquals("no seek", client.message);
		assertEquals(ErrorCode.FAILURE.getCode(), client.send(GetOperationState.SET_SIZE, 1).result());
		// The second recorded report carries the injected exception and the fileId f.
		assertSame(channel.failure, raised.get(1)[0]);
		assertArrayEquals("f".getBytes(), (byte[]) raised.get(1)[1]);

		// With only 0x10, both operations are refused and the channel stays at position 0 with
		// length 100.
		client = open(0x10, true);
		assertEquals(ErrorCode.UNSUPPORTED_OPERATION.getCode(),
				client.send(GetOperationState.SET_POSITION, 1).result());
		assertEquals(ErrorCode.UNSUPPORTED_OPERATION.getCode(),
				client.send(GetOperationState.SET_SIZE, 1).result());
		assertEquals(0, channel.position);
		assertEquals(100, channel.data.length);
	}

	@Test
	public void idleClientAndUnclaimedRequestTimeOut() throws Exception {
		FileServerConfig config = config();
		// Both timeouts are 200 ms: the idle client is closed without sending anything, and the
		// unclaimed key expires before it is used.
		config.setClientTimeout(200);
		config.setChannelRequestTimeout(200);
		start(config);
		FileChannelAccessInfo unclaimed = server.createFileChannelInfo("app", "f".getBytes());
		Client idle = new Client(server.createFileChannelInfo("app", "f".getBytes()));
		assertEquals(0, idle.result());
		assertTrue(idle.closedByServer());

		Client late = new Client(unclaimed);
		assertEquals(ErrorCode.INVALID_KEY.getCode(), late.result());
	}

	@Test
	public void endedConnectionClosesItsDataChannel() throws Exception {
		start(config());
		Client client = open(ALL_OPERATIONS, true);
		// 99 is not an operation, so the server closes the connection and its data channel.
		client.send(99);
		assertTrue(client.closedByServer());
		assertTrue(channel.closed);

		client = open(ALL_OPERATIONS, true);
		client.socket.close();
		// Polls up to 250 times 20 ms, five seconds, for the server to see the client's close.
		for (int i = 0; i < 250 && !channel.closed; i++) {
			Thread.sleep(20);
		}
		assertTrue(channel.closed);
	}
}
