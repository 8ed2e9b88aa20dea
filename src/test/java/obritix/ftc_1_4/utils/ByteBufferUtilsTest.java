/*
 * Checks ByteBufferUtils' readers and writers over a pipe and over a byte-array channel, sharing
 * one staging buffer. Reading a written long back at smaller widths shows the byte order:
 * 0x0102030405060708 splits into int 0x01020304, short 0x0506 and bytes 7 and 8. The
 * length-prefixed writers are checked to clamp both the prefix and the data they send.
 */
package obritix.ftc_1_4.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;

import org.junit.Test;

public class ByteBufferUtilsTest {

	/**
	 * 70000 bytes holds the largest clamped write, 65535 bytes plus its 2-byte prefix.
	 */
	final ByteBuffer buffer = ByteBuffer.allocate(70000);

	@Test
	public void valuesRoundTripOverAPipe() throws Exception {
		Pipe pipe = Pipe.open();
		ByteBufferUtils.writeLong(buffer, pipe.sink(), 0x0102030405060708L);
		ByteBufferUtils.writeLong(buffer, pipe.sink(), -5L);
		// A byte put straight into the buffer goes out ahead of the value written by the overload
		// with the extra int argument, as the reads of 9 then 10 and 11 then 12 show.
		buffer.put((byte) 9);
		ByteBufferUtils.writeByte(buffer, pipe.sink(), 1, (byte) 10);
		buffer.put((byte) 11);
		ByteBufferUtils.writeLong(buffer, pipe.sink(), 1, 12L);
		ByteBufferUtils.writeByte(buffer, pipe.sink(), (byte) 13);

		assertEquals(0x01020304, ByteBufferUtils.readInt(buffer, pipe.source()));
		assertEquals(0x0506, ByteBufferUtils.readShort(buffer, pipe.source()));
		assertEquals(7, ByteBufferUtils.readByte(buffer, pipe.source()));
		assertEquals(8, ByteBufferUtils.readByte(buffer, pipe.source()));
		assertEquals(-5L, ByteBufferUtils.readLong(buffer, pipe.source()));
		assertEquals(9, ByteBufferUtils.readByte(buffer, pipe.source()));
		assertEquals(10, ByteBufferUtils.readByte(buffer, pipe.source()));
		assertEquals(11, ByteBufferUtils.readByte(buffer, pipe.source()));
		assertEquals(12L, ByteBufferUtils.readLong(buffer, pipe.source()));
		assertEquals(13, ByteBufferUtils.readByte(buffer, pipe.source()));

		// A single byte followed by closing the sink leaves no complete value, and each reader is
		// expected to return -1.
		ByteBufferUtils.writeByte(buffer, pipe.sink(), (byte) 1);
		pipe.sink().close();
		assertEquals(-1, ByteBufferUtils.readInt(buffer, pipe.source()));
		assertEquals(-1, ByteBufferUtils.readLong(buffer, pipe.source()));
		assertEquals(-1, ByteBufferUtils.readShort(buffer, pipe.source()));
		assertEquals(-1, ByteBufferUtils.readByte(buffer, pipe.source()));
	}

	@Test
	public void lengthPrefixedWritersClamp() throws Exception {
		byte[] value = new byte[70000];
		Arrays.fill(value, (byte) 3);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		WritableByteChannel channel = Channels.newChannel(out);

		ByteBufferUtils.writeBytesByteSize(buffer, channel, new byte[] { 4, 5 });
		// 70000 bytes exceed a byte prefix, so only 255 bytes go out, prefixed with 255; the
		// short-size writer stops at 65535.
		ByteBufferUtils.writeBytesByteSize(buffer, channel, value);
		ByteBufferUtils.writeBytesShortSize(buffer, channel, value);
		ByteBuffer written = ByteBuffer.wrap(out.toByteArray());

		assertEquals(2, written.get());
		assertEquals(4, written.get());
		assertEquals(5, written.get());
		assertEquals(255, written.get() & 0xff);
		assertArrayEquals(Arrays.copyOf(value, 255), read(written, 255));
		// getChar reads the 2-byte prefix unsigned, so 65535 compares directly; in all
		// 1+2+1+255+2+65535 = 65796 bytes must be consumed exactly.
		assertEquals(65535, written.getChar());
		assertArrayEquals(Arrays.copyOf(value, 65535), read(written, 65535));
		assertEquals(0, written.remaining());
	}

	private static byte[] read(ByteBuffer buffer, int length) {
		byte[] bytes = new byte[length];
		buffer.get(bytes);
		return bytes;
	}
}
