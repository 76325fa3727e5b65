/*
 * Pins down XPI's byte helpers with hand-worked inputs. One XPI is built per test by the field
 * initialiser. processTLV returns a map, but it collects C2 entries in the instance's C2Array
 * instead.
 */
package com.solralio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.LinkedHashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The public data helpers that the framing and the replies rest on. */
@RunWith(RobolectricTestRunner.class)
public class XpiDataTest {
	private final XPI xpi = new XPI();

	@Test
	public void processTlvReadsTagsLengthsTemplatesAndTracks() {
		// 9F02 02 1234 is a two-byte tag; E1 05 is a template whose body 5A 02 4761 is parsed for
		// tags; the two C201 entries go to C2Array; 50 81 03 uses long-form length for 414243;
		// 5F24 05 has no bytes left.
		byte[] data = XPI.FromHexString("9F02021234" + "E1055A024761" + "C20141" + "C20142" + "50" + "8103" + "414243"
				+ "5F2405");
		HashMap<String, byte[]> tags = xpi.processTLV(data);
		assertEquals("1234", XPI.ToHexString(tags.get("9F02")));
		assertEquals("4761", XPI.ToHexString(tags.get("5A"))); // inside the E1 template
		assertEquals("ABC", new String(tags.get("50"))); // 0x81: the length is in the next byte
		assertEquals(3, tags.size()); // 5F24 runs past the end and is dropped
		assertEquals(2, xpi.C2Array.size());
		assertEquals("A", new String(xpi.C2Array.get(0)));
		assertEquals("B", new String(xpi.C2Array.get(1)));
	}

	@Test
	public void encodeTagsPadsTagsAndLengths() {
		HashMap<String, byte[]> map = new LinkedHashMap<String, byte[]>();
		map.put("5A", "12345678".getBytes());
		// "5A" padded to four characters gives 005A, the length 8 padded to three digits gives
		// 008, and then the value follows as text: 005A + 008 + 12345678.
		assertEquals("005A00812345678", xpi.encodeTags(map));
	}

	@Test
	public void hexAndAsciiConversions() {
		assertEquals("0AFF", XPI.ToHexString(new byte[] {10, -1}));
		assertEquals("", XPI.ToHexString(null));
		// An odd-length string gets a leading zero nibble: "ABC" reads as 0A BC.
		assertArrayEquals(new byte[] {0x0A, (byte) 0xBC}, XPI.FromHexString("ABC"));
		assertEquals("414243", XPI.ASCIItoHEX("ABC"));
		assertEquals("ABC", XPI.HEXtoASCII("414243"));
		assertEquals("", XPI.HEXtoASCII(""));
		assertEquals("BC", XPI.ToASCIIString("ABC".getBytes(), 1, 2));
		// Big-endian from the offset: 1 * 256 + 0x2C (44) = 300.
		assertEquals(300, XPI.dataToShort(new byte[] {1, 0x2C}, 0));
	}

	@Test
	public void lrcAndValidatedData() {
		// 'G' 0x47 ^ '0' 0x30 ^ '8' 0x38 = 0x4F, and XOR with ETX 0x03 gives 0x4C, which matches
		// the value expected here.
		assertEquals(0x4C, XPI.calculateLRC("G08".getBytes()));
		// A leading ACK, then STX, payload, ETX and LRC; the payload comes back only while the LRC
		// matches.
		byte[] frame = {6, 2, 'G', '0', '8', 3, 0x4C};
		assertArrayEquals("G08".getBytes(), XPI.validatedData(frame, frame.length));
		frame[6] = 0x4D;
		assertNull(XPI.validatedData(frame, frame.length));
		// A length one past the array end yields null instead of an exception.
		assertNull(XPI.validatedData(frame, frame.length + 1));
		byte[] noFrame = {'A', 'B', 'C'};
		// Data with no STX framing is returned unchanged.
		assertArrayEquals(noFrame, XPI.validatedData(noFrame, 3));
	}

	@Test
	public void splitterKeepsEmptyFields() {
		// A trailing separator gives a trailing empty field, unlike String.split, which drops it.
		assertArrayEquals(new String[] {"a", "b", ""}, xpi.splitter("a|b|", "|"));
		assertArrayEquals(new String[] {"00", "x", ""}, xpi.splitter(new byte[] {'0', '0', 0x1C, 'x', 0x1C}, 0x1C));
		assertArrayEquals(new String[] {"PAN", "2512"}, xpi.splitter("PAN=2512", '='));
		// Empty input gives one empty field, not an empty array.
		assertArrayEquals(new String[] {""}, xpi.splitter(new byte[0], 0x1C));
	}
}
