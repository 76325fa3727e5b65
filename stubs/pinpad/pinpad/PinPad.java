package pinpad;

/*
 * Stand-in for the Bluetooth card-payment PIN pad (a device, not rebuilt here). It sits on the far
 * end of the Bluetooth socket that Robolectric hands the project's BluetoothChatService, reads the
 * frames that XPI sends (shared/PROTOCOL.md) and answers each command with the reply that XPI's
 * processStream parses, after a short device-like delay. Every answer is built from the request
 * and from this device's state: the inserted card, what the user at the terminal keys in (set by
 * the caller), and the tags, records and keys it holds. Commands with no reply get none.
 */

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PinPad {
	static final int STX = 2, ETX = 3, ACK = 6, FS = 0x1C;
	/** How long the device takes to answer, in milliseconds (a user entering a PIN takes longer). */
	public volatile int replyDelayMs = 40;

	/** A card as the reader sees it: its EMV tags and its magnetic tracks. */
	public static class Card {
		public final Map<String, byte[]> emvTags = new LinkedHashMap<String, byte[]>();
		public String track1, track2, track3 = "";
		public String pan, expiry;
		public boolean tapped;

		/** A card with the given account number, expiry (YYMM) and card holder name. */
		public Card(String pan, String yymm, String name) {
			this.pan = pan;
			this.expiry = yymm;
			track2 = ";" + pan + "=" + yymm + "101" + "123456789?";
			track1 = "%B" + pan + "^" + name + "^" + yymm + "101" + "0000000000?";
			emvTags.put("4F", hex("A0000000031010"));
			emvTags.put("50", ascii("VISA CREDIT"));
			emvTags.put("5A", hex(pan.length() % 2 == 0 ? pan : pan + "F"));
			emvTags.put("5F24", hex(yymm + "31"));
			emvTags.put("5F20", ascii(name));
			emvTags.put("5F30", hex("0101"));
			emvTags.put("9F12", ascii("VISA"));
			String t2 = pan + "D" + yymm + "101" + "123456789";
			emvTags.put("57", hex(t2.length() % 2 == 0 ? t2 : t2 + "F"));
		}
	}

	// What the user at the terminal does, set by the caller.
	public volatile Card card;
	/** S11: the key pressed (0 OK, 1 CORR, 2 CANCEL, 4 TIMEOUT). */
	public volatile int key = 0;
	/** S13: the option chosen, 1 to 4; any other value is sent back as a status code. */
	public volatile int menuChoice = 1;
	/** Z50 and S12: the text typed. */
	public volatile String typedText = "";
	/** Z60, Z62, S23, S70: the PIN entered; null when the user cancels PIN entry. */
	public volatile String pin = "1234";
	/** S21 and S23: the tip and cashback the user keys in, in cents, and the surcharge answer. */
	public volatile int tipCents, cashbackCents;
	public volatile boolean surchargeAccepted;
	/** S21 and S23: 0 when the user completes the entry, else the status code sent back. */
	public volatile int entryStatus = 0;
	/** S23 and S70: the account chosen. */
	public volatile int accountSelection = 1;
	/** C32: whether the card accepted the PIN. */
	public volatile boolean pinVerified = true;

	// The device's own state.
	public volatile int batteryLevel = 85;
	public volatile boolean hostPowered = true, keypadEnabled = true, keyBeep = true, poweredDown;
	public volatile boolean msrEnabled, dualTrack;
	public String serialNumber = "SN00001234567890";
	public String xpiVersion = "XPI0105", vxciVersion = "VXCI01.02", emvVersion = "EMV0401.0",
			osVersion = "OS0100000", ctlsVersion = "CTLS01020304";
	/** G00: app major/minor/build, OS platform, id, version, sub-version, two characters each. */
	public String softwareVersion = "010215VX01030200";
	/** G03: processor, bootloader major/minor, firmware major/minor. */
	public String keypadVersion = "0A01020304";
	public byte[] macKey = hex("0123456789ABCDEFFEDCBA9876543210");
	public byte[] pinKey = hex("1111111111111111AAAAAAAAAAAAAAAA");
	/** Tags set with C19, C21 or sent by the host with C34. */
	public final Map<String, byte[]> tags = new ConcurrentHashMap<String, byte[]>();
	/** Terminal configuration records, by command and record number ("D14:01"), and CAPK files. */
	public final Map<String, byte[]> records = new ConcurrentHashMap<String, byte[]>();
	/** What was shown on the display, one entry per display command, separators as '|'. */
	public final List<String> display = new CopyOnWriteArrayList<String>();
	public volatile String rosParams, script;

	private final InputStream in;
	private final OutputStream out;
	private final Thread thread;
	private volatile boolean running = true;
	private int pinCounter = 0;

	/** Starts answering on the socket that the project's BluetoothChatService connects. */
	public PinPad(BluetoothSocket socket) {
		in = shadowOf(socket).getOutputStreamSink();
		out = shadowOf(socket).getInputStreamFeeder();
		thread = new Thread(this::readLoop, "PinPad");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		running = false;
		thread.interrupt();
	}

	/** The user swipes the card: with the reader enabled, its tracks go out unasked. */
	public boolean swipe() {
		if (!msrEnabled || card == null)
			return false;
		String t2 = card.track2.substring(1, card.track2.length() - 1);
		if (dualTrack)
			send(ascii("82.T2:;" + t2 + "?" + (char) FS + card.track1));
		else
			send(ascii("81." + t2));
		return true;
	}

	private int read() throws IOException {
		while (true) {
			try {
				int b = in.read();
				if (b < 0)
					throw new IOException("closed");
				return b;
			} catch (IOException e) {
				// The pipe reports a broken writer once the thread that last wrote has ended; the
				// next command comes from another thread.
				if (!running || !("Pipe broken".equals(e.getMessage()) || "Write end dead".equals(e.getMessage())))
					throw e;
				try {
					Thread.sleep(20);
				} catch (InterruptedException ie) {
					throw new IOException(ie);
				}
			}
		}
	}

	private int readUnescaped() throws IOException {
		int b = read();
		if (b == '=')
			read(); // every '=' inside a frame is sent twice
		return b;
	}

	private void readLoop() {
		try {
			while (running) {
				int b = read();
				if (b == '=') {
					if (read() == 'o')
						read(); // the connect probe "=o2=o4=o5"
				} else if (b == STX) {
					byte[] payload = readFrame();
					Thread.sleep(replyDelayMs);
					byte[] reply = answer(payload);
					if (reply != null)
						send(reply);
				}
				// ACKs and anything between frames need no answer
			}
		} catch (Exception e) {
			if (running)
				e.printStackTrace();
		}
	}

	/** Reads up to ETX and the LRC; an ETX byte whose LRC does not follow is payload. */
	private byte[] readFrame() throws IOException {
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		int b = readUnescaped();
		while (true) {
			if (b == ETX) {
				int lrc = readUnescaped();
				if ((byte) lrc == lrc(p.toByteArray()))
					return p.toByteArray();
				p.write(b);
				b = lrc;
				continue;
			}
			p.write(b);
			b = readUnescaped();
		}
	}

	static byte lrc(byte[] payload) {
		byte l = 0;
		for (byte x : payload)
			l ^= x;
		return (byte) (l ^ ETX);
	}

	/** Writes ACK, then the framed payload with every '=' doubled, in one write. */
	private synchronized void send(byte[] payload) {
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		f.write(ACK);
		f.write(STX);
		for (byte x : payload) {
			f.write(x);
			if (x == '=')
				f.write(x);
		}
		f.write(ETX);
		byte l = lrc(payload);
		f.write(l);
		if (l == '=')
			f.write(l);
		try {
			out.write(f.toByteArray());
			out.flush();
		} catch (IOException e) {
			if (running)
				e.printStackTrace();
		}
	}

	// ---- Commands ----

	private byte[] answer(byte[] p) throws Exception {
		String s = new String(p, StandardCharsets.ISO_8859_1);
		if (s.startsWith("11"))
			return ascii("00");
		String cmd = s.length() >= 3 ? s.substring(0, 3) : s;
		switch (cmd) {
			case "S95":
				return ascii("00" + (char) FS + xpiVersion + (char) FS + vxciVersion + emvVersion + serialNumber
						+ (char) FS + osVersion + ctlsVersion);
			case "G00":
				return ascii(softwareVersion);
			case "G01": keypadEnabled = false; return null;
			case "G02": keypadEnabled = true; return null;
			case "G03":
				return ascii(keypadVersion);
			case "G04": hostPowered = false; return null;
			case "G05": hostPowered = true; return null;
			case "G06": keyBeep = false; return null;
			case "G07": keyBeep = true; return null;
			case "G08":
				return new byte[] {(byte) batteryLevel};
			case "G09":
				return new byte[] {(byte) (hostPowered ? 1 : 0)};
			case "G10": poweredDown = true; return null;
			case "G13":
				return new byte[] {(byte) (keypadEnabled ? 1 : 0), '0'};
			case "Q40": msrEnabled = true; dualTrack = false; return null;
			case "Q41": msrEnabled = false; return null;
			case "Q42": msrEnabled = true; dualTrack = true; return null;
			case "S00":
				return null;
			case "C18":
				rosParams = s.substring(3);
				return ascii("C1800");
			case "C19":
				storeTag(s.substring(3, 7), p, 10, Integer.parseInt(s.substring(7, 10)));
				return ascii("C1900");
			case "C21":
				return setTags(s, p);
			case "C20":
				return getTag(s.substring(5));
			case "C25":
				script = s.substring(3);
				return ascii("C2500");
			case "C30":
				return cardData();
			case "C32":
				return authorize(p);
			case "C34":
				return completeOnline(p);
			case "C36":
				return withTlv("C37", requested(p, 5), "");
			case "I02":
				display(s);
				card = null;
				return ascii("00");
			case "Z50":
				int max = Integer.parseInt(s.substring(7, 9));
				return ascii("Z51" + (typedText.length() > max ? typedText.substring(0, max) : typedText));
			case "Z60": case "Z62":
				return pinEntry(cmd, s);
			case "S11":
				display(s);
				return ascii(String.format("S11%02d", key));
			case "S12":
				return ascii("00" + typedText);
			case "S13":
				display(s);
				return ascii(String.format("%02d", menuChoice >= 1 && menuChoice <= 4 ? 9 + menuChoice : menuChoice));
			case "S16":
				if (card == null)
					return ascii("05");
				return concat(ascii("00" + card.pan + (char) FS + card.expiry + (char) FS),
						new byte[] {(byte) 0xEF, '2'}, ascii(card.track2.substring(1, card.track2.length() - 1)),
						new byte[] {(byte) 0xEF, '1'}, ascii(card.track1));
			case "S20":
				if (card == null)
					return ascii("05");
				return concat(ascii("00" + card.track2 + (char) FS + card.track1 + (char) FS + card.track3 + (char) FS),
						new byte[] {(byte) (card.tapped ? 1 : 0)});
			case "S21":
				return dataEntry(s);
			case "S23":
				return combinedPrompt(s);
			case "S66":
				return ascii("00" + mac(slice(p, 3, p.length)) + serialNumber);
			case "S68":
				return ascii("00" + pinBlock("1234", "0000000000000"));
			case "S70":
				return interac(s, p);
			case "S71":
				return validateMac(s, p);
			case "D11":
				return capk(p);
			case "D12":
				records.keySet().removeIf(k -> k.startsWith("CAPK:"));
				return ascii("00");
			case "D14": case "D15":
				return record(cmd, p, 2);
			case "D17": case "D19":
				return record(cmd, p, 3);
			case "D13": case "D16": case "D18": case "D25":
				records.put(cmd + ":" + s.substring(3, 5), p);
				return ascii("00");
			default:
				display(s); // Z2, Z3, Z8, S07, S14: the display only
				return null;
		}
	}

	private void display(String s) {
		display.add(s.replace((char) FS, '|'));
	}

	/** Stores a tag sent as four characters (zero-padded) with its value. */
	private void storeTag(String tag4, byte[] p, int at, int len) {
		String tag = tag4.startsWith("00") ? tag4.substring(2) : tag4;
		tags.put(tag.toUpperCase(), slice(p, at, at + len));
	}

	private byte[] setTags(String s, byte[] p) {
		int count = Integer.parseInt(s.substring(3, 5));
		int at = 5;
		for (int i = 0; i < count; i++) {
			int len = Integer.parseInt(s.substring(at + 4, at + 7));
			storeTag(s.substring(at, at + 4), p, at + 7, len);
			at += 7 + len;
		}
		return ascii("C2100");
	}

	private byte[] getTag(String tag) {
		byte[] v = known().get(tag.toUpperCase());
		if (v == null)
			return ascii("C2001");
		return concat(ascii("C2000" + String.format("%03d", v.length)), v, ascii("01"));
	}

	/** The card's tags with those the device was given over them. */
	private Map<String, byte[]> known() {
		Map<String, byte[]> all = new LinkedHashMap<String, byte[]>();
		if (card != null)
			all.putAll(card.emvTags);
		all.putAll(tags);
		return all;
	}

	private byte[] cardData() {
		if (card == null)
			return concat(ascii("C3101"), new byte[] {0, 0});
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		for (Map.Entry<String, byte[]> e : card.emvTags.entrySet())
			tlv(t, e.getKey(), e.getValue());
		tlv(t, "C2", ascii(card.track2));
		tlv(t, "C2", ascii(card.track1));
		tlv(t, "C2", ascii(card.track3));
		return withTlv("C31", t.toByteArray(), "");
	}

	/** Reads the C1 fields and the E1 tag list of a C32 request. */
	private byte[] authorize(byte[] p) {
		List<byte[]> c1 = new ArrayList<byte[]>();
		int at = 5;
		while (at < p.length && (p[at] & 0xFF) == 0xC1) {
			int len = p[at + 1];
			c1.add(slice(p, at + 2, at + 2 + len));
			at += 2 + len;
		}
		Map<String, byte[]> all = known();
		if (c1.size() >= 6) {
			all.put("9F02", hex(String.format("%012d", toInt(c1.get(0)))));
			all.put("9F03", hex(String.format("%012d", toInt(c1.get(1)))));
			all.put("9F27", new byte[] {(byte) (c1.get(5)[0] == 1 ? 0x80 : 0x00)});
		}
		return withTlv("C33", pick(all, tagList(p, at)), pinVerified ? "1" : "0");
	}

	private byte[] completeOnline(byte[] p) {
		// C34 len16 C1 01 decision C1 01 display E1 n TLV
		if (p.length < 13 || (p[5] & 0xFF) != 0xC1 || (p[11] & 0xFF) != 0xE1)
			return concat(ascii("C3501"), new byte[] {0, 0});
		int decision = p[7];
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		Map<String, byte[]> sent = parseTlv(slice(p, 13, Math.min(p.length, 13 + (p[12] & 0xFF))));
		tags.putAll(sent);
		for (Map.Entry<String, byte[]> e : sent.entrySet())
			tlv(t, e.getKey(), e.getValue());
		tlv(t, "9F27", new byte[] {(byte) (decision == 1 ? 0x40 : 0x00)});
		return withTlv("C35", t.toByteArray(), "");
	}

	/** The values of the tags listed in an E1 template at the given offset. */
	private byte[] requested(byte[] p, int at) {
		return pick(known(), tagList(p, at));
	}

	private List<String> tagList(byte[] p, int at) {
		List<String> list = new ArrayList<String>();
		if (at + 1 >= p.length || (p[at] & 0xFF) != 0xE1)
			return list;
		int end = Math.min(p.length, at + 2 + (p[at + 1] & 0xFF));
		for (int i = at + 2; i < end; ) {
			int n = (p[i] & 0x1F) == 0x1F ? 2 : 1;
			list.add(toHex(slice(p, i, Math.min(end, i + n))));
			i += n;
		}
		return list;
	}

	private byte[] pick(Map<String, byte[]> all, List<String> wanted) {
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		for (String tag : wanted)
			if (all.get(tag) != null)
				tlv(t, tag, all.get(tag));
		return t.toByteArray();
	}

	/** code "00", a 2-byte length (of the TLV and the suffix), the TLV, then the suffix. */
	private byte[] withTlv(String reply, byte[] tlv, String suffix) {
		int len = tlv.length + suffix.length();
		return concat(ascii(reply + "00"), new byte[] {(byte) (len >> 8), (byte) len}, tlv, ascii(suffix));
	}

	private byte[] pinEntry(String cmd, String s) throws Exception {
		String reply = cmd.equals("Z60") ? "Z61" : "Z63";
		if (pin == null)
			return ascii(reply + "05");
		int end = s.indexOf((char) FS);
		String account = s.substring(4, end < 0 ? s.length() : end);
		return ascii(reply + serialNumber + pinBlock(pin, account) + String.format("%03d", ++pinCounter));
	}

	private byte[] dataEntry(String s) {
		if (entryStatus != 0)
			return ascii(String.format("%02d", entryStatus));
		String[] f = s.split(String.valueOf((char) FS));
		String flags = f.length > 1 ? f[1] : "000";
		boolean tip = flags.charAt(0) == '1', cashback = flags.charAt(1) == '1', surcharge = flags.charAt(2) == '1';
		return ascii(String.format("00%d%c%d%c%d", tip ? tipCents : 0, (char) FS, cashback ? cashbackCents : 0,
				(char) FS, surcharge && surchargeAccepted ? 1 : 0));
	}

	private byte[] combinedPrompt(String s) throws Exception {
		if (entryStatus != 0)
			return ascii(String.format("%02d", entryStatus));
		String[] f = s.split(String.valueOf((char) FS), -1);
		String account = f.length > 4 ? f[4] : "";
		String block = pin == null ? "" : pinBlock(pin, account);
		char fs = (char) FS;
		return ascii("00" + fs + serialNumber + fs + "1" + fs + accountSelection + fs + block + fs
				+ (cashbackCents > 0 ? 1 : 0) + fs + cashbackCents + fs + (tipCents > 0 ? 1 : 0) + fs + tipCents
				+ fs + (surchargeAccepted ? 1 : 0));
	}

	private byte[] interac(String s, byte[] p) throws Exception {
		String[] f = s.split(String.valueOf((char) FS), -1);
		if (f.length < 3)
			return ascii("01");
		byte[] macData = ascii(f[2]);
		return ascii("00" + accountSelection + mac(macData) + pinBlock(pin == null ? "" : pin, f[1]) + serialNumber);
	}

	/** S71: MAC block, then either three separators (key layout) or the message fields. */
	private byte[] validateMac(String s, byte[] p) throws Exception {
		String macBlock = s.substring(4, 12);
		String[] f = s.substring(12).split(String.valueOf((char) FS), -1);
		String macData = f.length >= 8 && f[1].isEmpty() && f[2].isEmpty() ? f[7] : f.length > 3 ? f[3] : "";
		return ascii(mac(macData.getBytes(StandardCharsets.ISO_8859_1)).equals(macBlock) ? "00" : "01");
	}

	private byte[] capk(byte[] p) {
		String s = new String(p, StandardCharsets.ISO_8859_1);
		int ridLen = Integer.parseInt(s.substring(5, 8));
		String rid = s.substring(8, 8 + ridLen);
		int idxLen = Integer.parseInt(s.substring(8 + ridLen, 11 + ridLen));
		String file = rid + "." + s.substring(11 + ridLen, 11 + ridLen + idxLen);
		records.put("CAPK:" + file, p);
		return ascii("00" + file);
	}

	/** A record frame with a 2-byte length, then the record number in digits at offset 5. */
	private byte[] record(String cmd, byte[] p, int digits) {
		if (p.length < 5 + digits || ((p[3] & 0xFF) << 8 | (p[4] & 0xFF)) != p.length - 5)
			return ascii("01");
		records.put(cmd + ":" + new String(p, 5, digits, StandardCharsets.ISO_8859_1), p);
		return ascii("00");
	}

	// ---- Keys ----

	/** Triple-DES CBC-MAC of the zero-padded data: the first four bytes as eight hex digits. */
	public String mac(byte[] data) throws Exception {
		byte[] padded = new byte[Math.max(8, (data.length + 7) / 8 * 8)];
		System.arraycopy(data, 0, padded, 0, data.length);
		Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key24(macKey), "DESede"), new IvParameterSpec(new byte[8]));
		byte[] out = c.doFinal(padded);
		return toHex(slice(out, out.length - 8, out.length - 4));
	}

	/** ISO 9564 format 0 PIN block for the account, encrypted with the PIN key, in hex. */
	public String pinBlock(String pin, String account) throws Exception {
		String pinField = String.format("0%X%s", pin.length(), pin);
		while (pinField.length() < 16)
			pinField += "F";
		String digits = account.replaceAll("[^0-9]", "");
		String pan12 = digits.length() > 12 ? digits.substring(digits.length() - 13, digits.length() - 1)
				: String.format("%12s", digits).replace(' ', '0');
		byte[] a = hex(pinField), b = hex("0000" + pan12);
		for (int i = 0; i < 8; i++)
			a[i] ^= b[i];
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key24(pinKey), "DESede"));
		return toHex(c.doFinal(a));
	}

	private static byte[] key24(byte[] k16) {
		return concat(k16, slice(k16, 0, 8));
	}

	// ---- Bytes ----

	static void tlv(ByteArrayOutputStream t, String tag, byte[] value) {
		t.writeBytes(hex(tag));
		if (value.length > 127)
			t.write(0x81);
		t.write(value.length);
		t.writeBytes(value);
	}

	static Map<String, byte[]> parseTlv(byte[] d) {
		Map<String, byte[]> m = new LinkedHashMap<String, byte[]>();
		int i = 0;
		while (i < d.length) {
			int n = (d[i] & 0x1F) == 0x1F ? 2 : 1;
			if (i + n >= d.length)
				break;
			String tag = toHex(slice(d, i, i + n));
			i += n;
			int len = d[i] & 0xFF;
			i++;
			if (len == 0x81) {
				len = d[i] & 0xFF;
				i++;
			}
			if (i + len > d.length)
				break;
			m.put(tag, slice(d, i, i + len));
			i += len;
		}
		return m;
	}

	static long toInt(byte[] b) {
		long v = 0;
		for (byte x : b)
			v = v << 8 | (x & 0xFF);
		return v;
	}

	static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	static String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x & 0xFF));
		return sb.toString();
	}

	static byte[] slice(byte[] b, int from, int to) {
		byte[] r = new byte[Math.max(0, to - from)];
		System.arraycopy(b, from, r, 0, r.length);
		return r;
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] x : parts)
			o.writeBytes(x);
		return o.toByteArray();
	}
}
