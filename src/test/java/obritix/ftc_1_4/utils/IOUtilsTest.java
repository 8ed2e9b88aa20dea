/*
 * Checks IOUtils' range-copy helpers on a 100-byte temp file whose byte at index i holds i. Each
 * helper works from an absolute offset and must leave the channel's own position where it was. A
 * read that starts at the end of the file returns -1, and a write lands in the file at the given
 * offset.
 */
package obritix.ftc_1_4.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.junit.Test;

public class IOUtilsTest {

	@Test
	public void copiesTheRangeAndKeepsThePosition() throws Exception {
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		File file = File.createTempFile("ioutils", ".bin");
		file.deleteOnExit();
		Files.write(file.toPath(), data);
		FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ,
				StandardOpenOption.WRITE);
		try {
			// Position 7 lies outside every copied range, so any helper that used or moved it
			// would fail the assertions.
			channel.position(7);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			assertEquals(20, IOUtils.transferTo(channel, 10, 20, Channels.newChannel(out)));
			assertArrayEquals(Arrays.copyOfRange(data, 10, 30), out.toByteArray());
			assertEquals(7, channel.position());

			out.reset();
			ByteBuffer buffer = ByteBuffer.allocate(64);
			assertEquals(10, IOUtils.transferToNonBlock(channel, 50, 10,
					Channels.newChannel(out), buffer));
			assertArrayEquals(Arrays.copyOfRange(data, 50, 60), out.toByteArray());
			assertEquals(7, channel.position());
			// Offset 100 equals the file size, so nothing is left to copy and the result is -1.
			assertEquals(-1, IOUtils.transferToNonBlock(channel, 100, 10,
					Channels.newChannel(out), buffer));

			// The source holds 4 bytes but only 3 are asked for, so bytes 5 to 7 of the file are
			// overwritten.
			assertEquals(3, IOUtils.transferFromNonBlock(channel, 5, 3,
					Channels.newChannel(new ByteArrayInputStream(new byte[] { -1, -2, -3, -4 })),
					buffer));
			assertEquals(7, channel.position());
			// The expected contents are updated to match before the whole file is compared.
			data[5] = -1;
			data[6] = -2;
			data[7] = -3;
			assertArrayEquals(data, Files.readAllBytes(file.toPath()));
		} finally {
			channel.close();
		}
	}
}
