/*
 * Tests FileServer end to end through ServerTestBase, which binds a real server on a loopback port
 * the system picks and runs dispatch on its own thread. The tests cover binding and a failed bind,
 * serving a client until stop closes everything, the argument checks and request limit of
 * createFileChannelInfo, and how requests are removed or claimed. The base class's server,
 * dispatcher and raised fields carry state into each test, and its @After method stops whatever
 * server was started.
 */
package obritix.ftc_1_4.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import obritix.ftc_1_4.common.exception.InvalidArraySize;

import org.junit.Test;

/**
 * The server's own tasks: start, serve until stopped, register, remove and
 * claim channel requests.
 */
public class FileServerTest extends ServerTestBase {

	@Test
	public void serverSetupBindsOnceAndReportsPortInUse() throws Exception {
		// start stores the server in the inherited field too, so stopServer can stop it after the
		// test.
		FileServer server = start(config());
		// The config asks for port 0, so the real port is only known from the access info the
		// server hands out.
		int port = server.createFileChannelInfo("app", new byte[1]).getPort();
		assertTrue(port > 0);
		// A second setup on a running server still reports success and keeps the same port, as the
		// next line checks.
		assertTrue(server.serverSetup());
		assertEquals(port, server.createFileChannelInfo("app", new byte[1]).getPort());

		// Holding this loopback port open makes the second server's bind fail.
		ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		try {
			FileServerConfig config = config();
			config.setPort(taken.getLocalPort());
			// This server is never dispatched, so its null provider is never used; sharing the
			// first server's handler routes its BindException into raised.
			FileServer second = new FileServer(null);
			second.setConfig(config);
			second.setExceptionHandler(server.getExceptionHandler());
			assertFalse(second.serverSetup());
			// Each raised entry is {exception, fileId}, so index 0 is the exception.
			assertTrue(raised.get(0)[0] instanceof BindException);
		} finally {
			taken.close();
		}
	}

	@Test
	public void dispatchServesUntilStopThenClosesConnections() throws Exception {
		start(config());
		// Connecting and sending the key is enough for the server to answer with a success result.
		Client client = new Client(server.createFileChannelInfo("app", new byte[1]));
		assertEquals(0, client.result());
		server.stop();
		assertTrue(client.closedByServer());
		// The bounded join turns a dispatcher that never returns into a failed assertion instead
		// of a hung test.
		dispatcher.join(5000);
		assertFalse(dispatcher.isAlive());
		Socket refused = null;
		try {
			// A refused connection proves stop also closed the listening socket.
			refused = new Socket("127.0.0.1", client.socket.getPort());
			fail("the listening socket stays open");
		} catch (java.net.ConnectException expected) {
		} finally {
			if (refused != null) {
				refused.close();
			}
		}
	}

	@Test
	public void createFileChannelInfoChecksItsArguments() throws Exception {
		FileServerConfig config = config();
		// Trace of the limit of 3: the requests made before and at the 255-byte one leave 3 open,
		// the two claims below leave 1, and the two creations that follow reach 3. The next
		// creation fails, which also shows the rejected calls in between add nothing.
		config.setMaxChannelRequests(3);
		start(config);
		byte[] fileId = "f".getBytes();
		byte[] key = { 1, 2, 3 };

		FileChannelAccessInfo info = server.createFileChannelInfo("app", fileId);
		assertEquals("127.0.0.1", info.getHost());
		// A key the server generates is expected to be 16 bytes.
		assertEquals(16, info.getAccessKey().length);
		assertSame(fileId, info.getFileId());
		assertArrayEquals(key, server.createFileChannelInfo("app", fileId, key).getAccessKey());
		// 255 bytes is the largest file id accepted, since 256 throws below; false turns
		// transferTo off for this request.
		info = server.createFileChannelInfo("app", new byte[255], null, false);
		assertFalse(server.getFileChannelInfo(new AccessKey(info.getAccessKey())).useTransferTo());
		// Requests created without that flag default to using transferTo.
		assertTrue(server.getFileChannelInfo(new AccessKey(key)).useTransferTo());

		try {
			server.createFileChannelInfo("app", null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			server.createFileChannelInfo("app", new byte[256]);
			fail();
		} catch (InvalidArraySize expected) {
		}
		server.createFileChannelInfo("app", fileId);
		server.createFileChannelInfo("app", fileId);
		try {
			server.createFileChannelInfo("app", fileId);
			fail();
		} catch (MaxChannelRequestsException expected) {
		}
	}

	@Test
	public void requestIsRemovedOnceAndClaimedOnceOutsideTestMode() throws Exception {
		start(config());
		FileChannelAccessInfo info = server.createFileChannelInfo("app", new byte[] { 7 });
		// The key is wrapped over a copy of the bytes, not the array held by the access info.
		AccessKey key = new AccessKey(info.getAccessKey().clone());
		// Removing hands back the request once; a second removal finds nothing.
		assertEquals("app", server.removeFileChannelInfo(key).getRequester());
		assertNull(server.removeFileChannelInfo(key));

		info = server.createFileChannelInfo("app", new byte[] { 7 });
		key = new AccessKey(info.getAccessKey().clone());
		// Outside test mode, getFileChannelInfo claims the request, so a second lookup returns
		// null.
		assertNotNull(server.getFileChannelInfo(key));
		assertNull(server.getFileChannelInfo(key));

		// The config is changed on the live server, and the next request can then be looked up
		// repeatedly.
		server.getConfig().setTestMode(true);
		info = server.createFileChannelInfo("app", new byte[] { 7 });
		key = new AccessKey(info.getAccessKey().clone());
		assertNotNull(server.getFileChannelInfo(key));
		assertNotNull(server.getFileChannelInfo(key));
	}
}
