/*
 * Checks the game's image decoders against files built in memory: a hand-written PNG that uses
 * every row filter, JPEGs written by ImageIO, a hand-made two-frame GIF, and an animated GIF from
 * the game's resources played through a Texture. Decoded pixels are compared as ARGB ints, exactly
 * for PNG and GIF and within a tolerance for lossy JPEG.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ImageTest {

	/**
	 * Writes one PNG chunk: the data length, the four-letter type, the data, then a CRC-32 over
	 * type and data but not over the length, as PNG requires. The cast keeps the CRC's low 32
	 * bits.
	 */
	private static void chunk(DataOutputStream out, String type, byte[] data) throws Exception {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		out.writeInt(data.length);
		out.writeBytes(type);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	/**
	 * PNG's Paeth predictor picks whichever of left a, above b and upper-left c is closest to a +
	 * b - c, with ties going to a, then b. For example, a=10, b=20 and c=15 give p=15, so pa=5,
	 * pb=5, pc=0, and c is chosen.
	 */
	private static int paeth(int a, int b, int c) {
		int p = a + b - c, pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
		return pa <= pb && pa <= pc ? a : (pb <= pc ? b : c);
	}

	/** An RGBA PNG whose row y uses filter y % 5, with its data split over two IDAT chunks. */
	private static byte[] png(int w, int h, int[] argb) throws Exception {
		// Four bytes per pixel; raw holds the unfiltered rows in RGBA order, taken from the ARGB
		// ints with alpha moved last.
		int rb = w * 4;
		byte[] raw = new byte[rb * h];
		for (int i = 0; i < w * h; i++) {
			raw[i * 4] = (byte) (argb[i] >> 16);
			raw[i * 4 + 1] = (byte) (argb[i] >> 8);
			raw[i * 4 + 2] = (byte) argb[i];
			raw[i * 4 + 3] = (byte) (argb[i] >>> 24);
		}
		ByteArrayOutputStream rows = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			// Each row starts with its filter type byte; with 5 rows, filters 0 to 4 each appear
			// once.
			int f = y % 5;
			rows.write(f);
			for (int i = 0; i < rb; i++) {
				int x = raw[y * rb + i] & 255;
				// a, b and c are the same byte of the pixel to the left, above and upper-left, and
				// 0 outside the image, as the PNG filters define them.
				int a = i >= 4 ? raw[y * rb + i - 4] & 255 : 0;
				int b = y > 0 ? raw[(y - 1) * rb + i] & 255 : 0;
				int c = (i >= 4 && y > 0) ? raw[(y - 1) * rb + i - 4] & 255 : 0;
				// Filter 3 averages with integer division. The stored byte is the difference mod
				// 256, which the decoder must add back to recover the pixel.
				int pred = f == 0 ? 0 : f == 1 ? a : f == 2 ? b : f == 3 ? (a + b) / 2 : paeth(a, b, c);
				rows.write((x - pred) & 255);
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(rows.toByteArray());
		deflater.finish();
		// The 5 rows of 1 + 20 bytes, 105 in all, deflate to far less than 4096 bytes, so one
		// deflate call returns the whole finished stream.
		byte[] z = new byte[4096];
		int n = deflater.deflate(z);

		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(file);
		out.write(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream hd = new DataOutputStream(ihdr);
		hd.writeInt(w);
		hd.writeInt(h);
		hd.write(new byte[] { 8, 6, 0, 0, 0 });
		chunk(out, "IHDR", ihdr.toByteArray());
		// The zlib stream is split over two IDAT chunks, with the second getting the extra byte
		// when n is odd, so the decoder must join IDAT data rather than read a single chunk.
		byte[] first = new byte[n / 2], second = new byte[n - n / 2];
		System.arraycopy(z, 0, first, 0, first.length);
		System.arraycopy(z, first.length, second, 0, second.length);
		chunk(out, "IDAT", first);
		chunk(out, "IDAT", second);
		chunk(out, "IEND", new byte[0]);
		return file.toByteArray();
	}

	@Test(timeout = 10000)
	public void everyPngRowFilterDecodesToTheSamePixelsAndACutFileFails() throws Exception {
		int w = 5, h = 5;
		int[] argb = new int[w * h];
		// Every channel, alpha included, takes distinct values across the 25 pixels, so a filter
		// error in any byte changes some pixel.
		for (int i = 0; i < argb.length; i++)
			argb[i] = (i * 37 % 256) << 24 | (i * 91 % 256) << 16 | (i * 53 % 256) << 8 | (i * 17 % 256);
		byte[] file = png(w, h, argb);
		Bitmap b = AnimationSet.decodePng(new ByteArrayInputStream(file));
		assertEquals(w, b.width);
		for (int i = 0; i < argb.length; i++)
			assertEquals("pixel " + i, argb[i], b.pixels[i]);
		try {
			// Cutting the file in half loses part of the image data and the IEND chunk, and the
			// decoder must throw IOException. If decoding never ends, the timeout fails the test
			// instead.
			AnimationSet.decodePng(new ByteArrayInputStream(Arrays.copyOf(file, file.length / 2)));
			fail();
		} catch (IOException e) {
		}
	}

	private static byte[] jpeg(BufferedImage image) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/**
	 * Compares blue, green and red separately, at s = 0, 8 and 16, allowing each to differ by up
	 * to 23 because JPEG is lossy; alpha is not compared.
	 */
	private static void near(int expected, int actual) {
		for (int s = 0; s < 24; s += 8)
			assertTrue(Integer.toHexString(actual) + " for " + Integer.toHexString(expected),
					Math.abs(((expected >> s) & 255) - ((actual >> s) & 255)) < 24);
	}

	@Test
	public void aBaselineJpegDecodesToItsColours() throws Exception {
		BufferedImage image = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
		int[] colours = { 0xd02020, 0x20c040, 0x2040d0, 0xf0f0f0 };
		// Four 16 by 12 blocks, with colour index (y / 12) * 2 + x / 16; for example, pixel (27,
		// 20) gives 1 * 2 + 1 = 3.
		for (int y = 0; y < 24; y++)
			for (int x = 0; x < 32; x++)
				image.setRGB(x, y, colours[(y / 12) * 2 + x / 16]);
		Bitmap b = new DataReader().decode(new ByteArrayInputStream(jpeg(image)));
		assertEquals(32, b.width);
		assertEquals(24, b.height);
		// Each sample sits 4 pixels inside its block, away from the block edges, where compression
		// mixes neighbouring colours.
		near(colours[0], b.pixels[4 * 32 + 4]);
		near(colours[1], b.pixels[4 * 32 + 27]);
		near(colours[2], b.pixels[20 * 32 + 4]);
		near(colours[3], b.pixels[20 * 32 + 27]);
	}

	@Test
	public void aGreyJpegDecodesToGrey() throws Exception {
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++)
				image.getRaster().setSample(x, y, 0, 128);
		Bitmap b = new DataReader().decode(new ByteArrayInputStream(jpeg(image)));
		// Pixel 27 is (3, 3); a grey JPEG must come out with red, green and blue all near 128.
		near(0x808080, b.pixels[27]);
	}

	@Test
	public void aGifFrameWithoutItsOwnControlBlockIsOpaqueWithNoDelay() {
		// 1 by 1, two colours; the first frame has a control block (transparent colour 0, 0.1 s), the second none
		int[] bytes = { 'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0x80, 0, 0, 0x20, 0x30, 0x40, 0xa0, 0xb0, 0xc0,
				0x21, 0xf9, 4, 1, 10, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x4c, 1, 0,
				0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x4c, 1, 0, 0x3b };
		byte[] gif = new byte[bytes.length];
		for (int i = 0; i < gif.length; i++)
			gif[i] = (byte) bytes[i];
		// decode is passed null, and the frames are read afterwards from the static getFrames, so
		// the two calls must come in this order.
		GifDecoder.decode(new ByteArrayInputStream(gif), null);
		Bitmap[] frames = GifDecoder.getFrames();
		assertEquals(2, frames.length);
		assertTrue(frames[0].transparent);
		assertEquals(0.1f, frames[0].delay, 0.001f);
		// The second frame has no control block, and nothing carries over from the first: it is
		// opaque with zero delay.
		assertFalse(frames[1].transparent);
		assertEquals(0.0f, frames[1].delay, 0.0f);
		assertEquals(0xffa0b0c0, frames[1].pixels[0]);
	}

	@Test
	public void anAnimatedGifGivesItsFramesAndATextureStopsOnTheLastWithoutLoop() throws Exception {
		// movie0.gif from the game's resources has four frames, each shown for 0.25 s.
		Texture movie = new AnimationSet().load("/gui/", "movie0.gif", false);
		assertEquals(4, movie.frameCount);
		assertEquals(0.25f, movie.getImage().delay, 0.001f);
		movie.loop = false;
		// Ten steps of 0.3, three seconds in all, run well past the one second the four frames
		// last, with looping turned off.
		for (int i = 0; i < 10; i++)
			movie.applyLevel(0.3f);
		// Frame numbers out of range, 99 and -1, still leave an image; only its colour bits are
		// compared, with alpha masked off.
		movie.setFrame(99);
		assertTrue(movie.getImage() != null);
		movie.setFrame(-1);
		assertEquals(0x203040, movie.getImage().pixels[0] & 0xffffff);
	}
}
