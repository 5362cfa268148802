/*
 * Covers the static raster helpers, compressRasterData and generateBitImageCommand, together with
 * the argument checks of searchPrinter and getPort. No printer is involved: outputs are compared
 * byte for byte, or decoded again with the run rules that the test itself spells out. Robolectric
 * is used as the runner only so that StarIOPort's Android dependencies load.
 */
package com.starmicronics.stario;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RasterTest {
	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	@Test
	public void compressesMiniAndPortableEscPosRunsAsDocumented() throws Exception {
		// Width 2 and height 2: row 1 and 2 goes out as a literal (0x82 = 0x80 | 2, then the
		// bytes), and row 3 3 goes out as a repeat (0xc2 = 0xc0 | 2, then 3).
		byte[] expected = bytes(0x1b, 0x58, 0x33, 2, 2, 0x82, 1, 2, 0xc2, 3, 0x1b, 0x58, 0x32, 2);
		assertArrayEquals(expected, StarIOPort.compressRasterData(2, 2, bytes(1, 2, 3, 3), "mini"));
		// Both method names and a settings string in mixed case must give the same bytes.
		assertArrayEquals(expected, StarIOPort.generateBitImageCommand(2, 2, bytes(1, 2, 3, 3), "Portable;ESCPOS"));
		Locale locale = Locale.getDefault();
		// In the Turkish locale, case mapping of 'i' changes, so this checks that the settings are
		// matched independently of the default locale.
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			assertArrayEquals(expected, StarIOPort.compressRasterData(2, 2, bytes(1, 2, 3, 3), "mini"));
		} finally {
			Locale.setDefault(locale);
		}
		// five equal bytes become one repeat run; an odd last byte goes out as a one-byte literal
		assertArrayEquals(bytes(0x1b, 0x58, 0x33, 3, 2, 0xc5, 0xff, 0x81, 7, 0x1b, 0x58, 0x32, 2),
				StarIOPort.compressRasterData(3, 2, bytes(0xff, 0xff, 0xff, 0xff, 0xff, 7), "mini"));
	}

	@Test
	public void splitsTallImagesIntoStripsThatDecodeBack() throws Exception {
		// Two bytes wide and 600 rows high; each block of 50 bytes has 40 varying bytes followed
		// by ten 0x55, so both literal and repeat runs appear.
		byte[] image = new byte[2 * 600];
		for (int i = 0; i < image.length; i++)
			image[i] = (byte) (i % 50 < 40 ? i * 7 : 0x55);
		byte[] out = StarIOPort.compressRasterData(2, 600, image, "mini");

		ByteArrayOutputStream decoded = new ByteArrayOutputStream();
		// 600 rows are split into strips of at most 255 rows: 255 + 255 + 90.
		int[] strips = {255, 255, 90};
		int p = 0;
		for (int h : strips) {
			assertArrayEquals(bytes(0x1b, 0x58, 0x33, 2, h), Arrays.copyOfRange(out, p, p + 5));
			p += 5;
			int end = decoded.size() + 2 * h;
			while (decoded.size() < end) {
				// Top two bits 0xc0 mean one byte repeated n times, and 0x80 means n literal bytes
				// follow; the low six bits give n.
				int control = out[p++] & 0xff;
				int n = control & 0x3f;
				assertTrue("run length " + n, n >= 1 && n <= 0x3a);
				if ((control & 0xc0) == 0xc0) {
					for (int k = 0; k < n; k++)
						decoded.write(out[p]);
					p++;
				} else {
					assertEquals(0x80, control & 0xc0);
					decoded.write(out, p, n);
					p += n;
				}
			}
			// No run may cross into the next strip, so each strip must decode to exactly width ×
			// height bytes.
			assertEquals("strip ends on its own data", end, decoded.size());
			assertArrayEquals(bytes(0x1b, 0x58, 0x32, h), Arrays.copyOfRange(out, p, p + 4));
			p += 4;
		}
		// Checks that nothing is left over after the last strip's trailer.
		assertEquals(out.length, p);
		assertArrayEquals(image, decoded.toByteArray());
	}

	@Test
	public void rejectsUnsupportedModelsAndBadArguments() throws Exception {
		// An unsupported model returns null before the arguments are checked, so width 0 does not
		// throw here.
		assertNull(StarIOPort.compressRasterData(0, 1, new byte[1], "TSP100"));
		// "portable" without escpos is also unsupported and returns null.
		assertNull(StarIOPort.compressRasterData(1, 1, new byte[1], "portable"));
		try {
			// For a supported model, width 0 throws, with a message that mentions width.
			StarIOPort.compressRasterData(0, 1, new byte[1], "mini");
			fail();
		} catch (StarIOPortException e) {
			assertTrue(e.getMessage().contains("width"));
		}
	}

	@Test
	public void searchPrinterAndGetPortRejectWhatNoTransportTakes() {
		try {
			// This special prefix always throws, and the exception carries the library version as
			// its message.
			StarIOPort.searchPrinter("StarIOVer:");
			fail();
		} catch (StarIOPortException e) {
			assertEquals("2.2.7", e.getMessage());
		}
		try {
			StarIOPort.searchPrinter("LPT:");
			fail();
		} catch (StarIOPortException e) {
			assertEquals("Invalid argument.", e.getMessage());
		}
		// A null name, an unknown prefix and a USB name without a Context all fail to open.
		for (String name : new String[] {null, "LPT:1", "USB:"}) {
			try {
				StarIOPort.getPort(name, "", 1000);
				fail(name);
			} catch (StarIOPortException expected) {
			}
		}
	}
}
