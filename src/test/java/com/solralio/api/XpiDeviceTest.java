package com.solralio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pinpad.Bench.pumpUntil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import pinpad.Bench;
import pinpad.PinPad;

/** The library's device jobs, through XPI against the PIN pad stand-in. */
@RunWith(RobolectricTestRunner.class)
public class XpiDeviceTest {
	static final String PAN = "4761739001010119";

	private PinPad pad;
	private XPI xpi;

	@Before
	public void setUp() throws Exception {
		XPI.BT_Connected = false;
		pad = Bench.pairPinPad("VFI-PWM 0042");
		pad.card = new PinPad.Card(PAN, "2512", "TEST/CARDHOLDER");
		xpi = new XPI();
		assertTrue(pumpUntil(() -> XPI.BT_Connected, 5000));
	}

	@After
	public void tearDown() {
		xpi.stopBTConnection();
		pad.stop();
	}

	private static int run(Callable<Integer> command) throws Exception {
		return Bench.onDevice(command);
	}

	private boolean shown(String text) {
		return pumpUntil(() -> pad.display.contains(text), 3000);
	}

	@Test
	public void diagnosticsAndConnectionTest() throws Exception {
		assertEquals(0, run(xpi::diagnosticInfo));
		assertEquals("XPI0105", xpi.vfiDiagnostics.xpiVersion);
		assertEquals("VXCI01.02", xpi.vfiDiagnostics.vxciVersion);
		assertEquals("EMV0401.0", xpi.vfiDiagnostics.emvVersion);
		assertEquals(pad.serialNumber, xpi.vfiDiagnostics.pinpadSerialNumber);
		assertEquals("OS0100000", xpi.vfiDiagnostics.osversion);
		assertEquals("CTLS0102030", xpi.vfiDiagnostics.ctlsReaderFirmwareVersion);
		assertEquals(0, run(() -> xpi.connectionTest(5)));
	}

	@Test
	public void deviceQueries() throws Exception {
		assertEquals(0, run(xpi::querySoftwareVersion));
		assertEquals("01", xpi.vfiSoftwareVersion.AppMajor);
		assertEquals("15", xpi.vfiSoftwareVersion.AppBuild);
		assertEquals("02", xpi.vfiSoftwareVersion.OSSubVersion);
		assertEquals(0, run(xpi::queryKeypadVersion));
		assertEquals("0A", xpi.vfiKeypadVersion.Processor);
		assertEquals("04", xpi.vfiKeypadVersion.FirmwareMinor);
		pad.batteryLevel = 57;
		assertEquals(0, run(xpi::queryBatteryLevel));
		assertEquals(57, xpi.batteryPercent);
		assertEquals(0, run(xpi::queryPowerMode));
		assertTrue(xpi.hostPowerMode);
		assertTrue(Bench.onDevice(xpi::queryKeypadState));
		pad.keypadEnabled = false;
		assertFalse(Bench.onDevice(xpi::queryKeypadState));
	}

	@Test
	public void deviceControl() throws Exception {
		assertEquals(0, run(xpi::disableKeypad));
		assertEquals(0, run(xpi::disableHostPower));
		assertEquals(0, run(xpi::disableKeyBeep));
		assertTrue(pumpUntil(() -> !pad.keyBeep, 3000));
		assertFalse(pad.keypadEnabled);
		assertFalse(pad.hostPowered);
		assertEquals(0, run(xpi::queryPowerMode));
		assertFalse(xpi.hostPowerMode);
		assertEquals(0, run(xpi::enableKeypad));
		assertEquals(0, run(xpi::enableHostPower));
		assertEquals(0, run(xpi::enableKeyBeep));
		assertTrue(pumpUntil(() -> pad.keyBeep && pad.hostPowered && pad.keypadEnabled, 3000));
		assertEquals(0, run(() -> xpi.storeTimers(5, 0, 150)));
		assertTrue(shown("S0705||99"));
		assertEquals(0, run(xpi::cancelCommand));
		assertEquals(0, run(xpi::powerDown));
		assertTrue(pumpUntil(() -> pad.poweredDown, 3000));
	}

	@Test
	public void cardSwipeReader() throws Exception {
		List<XPI.MSREventArgs> swipes = new ArrayList<XPI.MSREventArgs>();
		xpi.SetMsrDataDel(swipes::add);
		assertEquals(0, run(xpi::enableMSR));
		assertTrue(pumpUntil(() -> pad.msrEnabled, 3000));
		assertTrue(pad.swipe());
		assertTrue(pumpUntil(() -> swipes.size() == 1, 3000));
		assertEquals(PAN, swipes.get(0).PAN);
		assertEquals("25", swipes.get(0).Year);
		assertEquals("12", swipes.get(0).Month);
		assertEquals(";" + PAN + "=2512101123456789?", swipes.get(0).Track2);

		assertEquals(0, run(xpi::enableMSRDualTrack));
		assertTrue(pumpUntil(() -> pad.dualTrack, 3000));
		assertTrue(pad.swipe());
		assertTrue(pumpUntil(() -> swipes.size() == 2, 3000));
		assertEquals(PAN, swipes.get(1).PAN);
		assertEquals(pad.card.track1, swipes.get(1).Track1);

		assertEquals(0, run(xpi::disableMSR));
		assertTrue(pumpUntil(() -> !pad.msrEnabled, 3000));
		assertFalse(pad.swipe());
	}

	@Test
	public void display() throws Exception {
		assertEquals(0, run(() -> xpi.displayMessage("HELLO", true)));
		assertTrue(shown("Z2\u001AHELLO"));
		assertEquals(0, run(() -> xpi.displayMessages("ONE", "TWO", false)));
		assertTrue(shown("Z32ONE|TWO"));
		assertEquals(0, run(() -> xpi.setIdlePrompt("WELCOME")));
		assertTrue(shown("Z8WELCOME"));
		assertEquals(0, run(() -> xpi.displayMessages("A LINE LONGER THAN 16", "B", null, "D", 30)));
		assertTrue(shown("S14A LINE LONGER TH|B||D|00030"));
		// a message too long for the display sends nothing
		int before = pad.display.size();
		assertEquals(0, run(() -> xpi.displayMessage("SEVENTEEN CHARS!!", false)));
		assertEquals(0, run(xpi::resetIdlePrompt));
		assertTrue(shown("Z8\u0000"));
		assertEquals(before + 1, pad.display.size());
	}

	@Test
	public void prompts() throws Exception {
		pad.key = 4;
		assertEquals(4, run(() -> xpi.displayMessageAndWait("INSERT", "CARD")));
		assertTrue(shown("S11INSERT|CARD||"));
		assertEquals(-3, run(() -> xpi.displayMessageAndWait("A LINE LONGER THAN 16", "")));
		pad.typedText = "1234";
		assertEquals(0, run(() -> xpi.generalPrompt("01", "02", 4, 12, 0, false, true)));
		assertEquals("1234", xpi.promptResponse);
		pad.typedText = "5678\u001C"; // the entry closed by a separator
		assertEquals(0, run(() -> xpi.generalPrompt("01", "02", 4, 12, 0, false, true)));
		assertEquals("5678", xpi.promptResponse);
		pad.menuChoice = 4;
		assertEquals(13, run(() -> xpi.menuChoiceSelection("PICK", "", "A", "B", "C", "D", 1)));
		assertTrue(shown("S13PICK||A|B|C|D|1"));
		pad.typedText = "HELLO WORLD";
		assertEquals(0, run(() -> xpi.requestStringInput(1, 30, 5)));
		assertEquals("HELLO", xpi.sStringResponse);
		assertEquals(-3, run(() -> xpi.requestStringInput(1, 300, 5)));
	}

	@Test
	public void cardReading() throws Exception {
		assertEquals(0, run(() -> xpi.getCardData(30, 0, 12.5, 0)));
		XPI.VFICardData card = xpi.vfiCardData;
		assertEquals(PAN, card.accountNumber);
		assertEquals("251231", card.expiryDate);
		assertEquals("A0000000031010", card.AID);
		assertEquals("VISA CREDIT", card.appLabel);
		assertEquals("VISA", card.appPreferredName);
		assertEquals("TEST/CARDHOLDER", card.cardHolderName);
		assertEquals("101", card.serviceCode);
		assertEquals(pad.card.track2, new String(card.track2));
		assertEquals(pad.card.track1, new String(card.track1));
		assertEquals(-5, run(() -> xpi.getCardData(30, 0, -1, 0)));

		assertEquals(0, run(() -> xpi.obtainCardData(0, true)));
		assertEquals(PAN, xpi.vfiCardData.accountNumber);
		assertEquals("2512", xpi.vfiCardData.expiryDate);
		assertEquals(PAN + "=2512101123456789", new String(xpi.vfiCardData.track2));
		assertEquals(pad.card.track1, new String(xpi.vfiCardData.track1));

		pad.card.tapped = true;
		assertEquals(0, run(() -> xpi.obtainTrack2Data(30, 12.5f)));
		assertEquals(pad.card.track2, new String(xpi.vfiCardData.track2));
		assertEquals(pad.card.track1, new String(xpi.vfiCardData.track1));
		assertTrue(xpi.vfiCardData.isTapped);
		assertEquals(-3, run(() -> xpi.obtainTrack2Data(256, 0)));
	}

	@Test
	public void emvTransaction() throws Exception {
		pad.replyDelayMs = 600; // the card holder enters the PIN
		assertEquals(0, run(() -> xpi.cardAuthorization(12.5, 0, 1, new String[] {"9F02", "5A", "9F27"}, true)));
		HashMap<String, byte[]> tags = xpi.vfiEMVAuthorization.emvTags;
		assertEquals("000000001250", XPI.ToHexString(tags.get("9F02")));
		assertEquals(PAN, XPI.ToHexString(tags.get("5A")));
		assertEquals("80", XPI.ToHexString(tags.get("9F27")));
		assertEquals(1, xpi.vfiEMVAuthorization.pinSuccessful);
		assertEquals(-3, run(() -> xpi.cardAuthorization(12.5, 0, 1, new String[0])));

		pad.replyDelayMs = 40;
		HashMap<String, byte[]> host = new HashMap<String, byte[]>();
		host.put("8A", "00".getBytes());
		host.put("91", XPI.FromHexString("0102030405060708"));
		assertEquals(0, run(() -> xpi.completeOnlineEMV(1, true, host)));
		HashMap<String, byte[]> done = xpi.vfiEMVCompletionData.emvTags;
		assertEquals("3030", XPI.ToHexString(done.get("8A")));
		assertEquals("0102030405060708", XPI.ToHexString(done.get("91")));
		assertEquals("40", XPI.ToHexString(done.get("9F27")));

		assertEquals(0, run(() -> xpi.removeCard("REMOVE", "CARD")));
		assertNull(pad.card);
		assertTrue(shown("I02|REMOVE|CARD"));
		assertEquals(0, run(xpi::removeCard));
	}

	@Test
	public void emvTags() throws Exception {
		assertEquals(0, run(() -> xpi.setROSParams(5000, 1000, 20, 50)));
		assertEquals("000000000000005000000000000000001000000020000050", pad.rosParams);
		assertEquals(0, run(() -> xpi.setEMVTag("5F2A", "0978".getBytes())));
		assertEquals(0, run(() -> xpi.getEMVTag("5F2A")));
		assertEquals("0978", new String(xpi.getEMVTagResponse));
		assertEquals(1, run(() -> xpi.getEMVTag("9F99")));
		assertNull(xpi.getEMVTagResponse);

		assertEquals(0, run(() -> xpi.setEMVTags(new String[] {"9F1A", "9C"}, new String[] {"0124", "00"})));
		assertEquals(0, run(() -> xpi.getEMVTags(new String[] {"9F1A", "9C", "5A", "9F99"})));
		HashMap<String, byte[]> tags = xpi.vfiEMVTags.emvTags;
		assertEquals(3, tags.size());
		assertEquals("30313234", XPI.ToHexString(tags.get("9F1A")));
		assertEquals("3030", XPI.ToHexString(tags.get("9C")));
		assertEquals(PAN, XPI.ToHexString(tags.get("5A")));
		assertEquals(-5, run(() -> xpi.setEMVTags(new String[] {"9C"}, new String[0])));

		assertEquals(0, run(() -> xpi.writeToScriptFile(3, true, 1, XPI.FromHexString("9F1801AB"))));
		assertEquals("03001004" + "9F1801AB", pad.script);
		assertEquals(101, run(() -> xpi.writeToScriptFile(100, true, 1, "AB")));
	}

	@Test
	public void terminalConfiguration() throws Exception {
		assertEquals(0, run(() -> xpi.createCAPK("A000000003", 239, new byte[128], new byte[] {3}, new byte[20],
				new Date(130, 11, 31))));
		assertEquals("A000000003.239", xpi.sCAPKFile);
		assertEquals(0, run(xpi::clearCAPK));
		assertEquals(0, run(() -> xpi.updateAIDRecord(1, 2, true, XPI.FromHexString("A0000000031010"),
				"0096".getBytes(), "0084".getBytes(), "VISA")));
		XPI.VFIEMVConfiguration config = xpi.new VFIEMVConfiguration();
		config.Clear();
		config.tacDefault = config.tacDenial = config.tacOnline = "0000000000";
		config.defaultTDOL = config.defaultDDOL = "9F3704";
		config.countryCode = config.currencyCode = "0124";
		config.terminalCapacity = config.additionalCapacity = config.terminalType = "22";
		config.merchantCategoryCode = config.terminalCategoryCode = config.terminalID = "1";
		config.merchantID = config.acquireID = config.capkIndex = config.pinBypassFlag = "1";
		config.pinTimeout = config.pinFormat = config.pinScriptNumber = config.pinMacroNumber = "1";
		config.pinDevriKey = config.pinDevriMacro = config.cardStatusDisplay = "1";
		config.rfu1String = config.rfu2String = config.rfu3String = "";
		assertEquals(0, run(() -> xpi.updateEMVConfigRecord(7, config)));
		assertEquals(0, run(() -> xpi.updateSchemeRecord(3, 10, "VISA", "A000000003", "", 7, "VISA.CSN")));
		assertEquals(0, run(() -> xpi.createTable("AB", 7)));
		assertEquals(0, run(() -> xpi.updateExtendedSchemeRecord(12, 7, "A0000000031010", 14, "01", true, false, true)));
		assertEquals(0, run(() -> xpi.initializeContactless("E0F8C8".getBytes(), "E068C8".getBytes(), 50)));
		assertEquals(0, run(() -> xpi.updateExtendedEMVRecord(5, 9, "VISA", 50, 100, 200, "DC4000".getBytes(),
				"001000".getBytes(), "DC4004".getBytes(), "B6004000".getBytes())));
		assertEquals(0, run(() -> xpi.setAdditionalEVMFlags(true, 2, false)));

		// each record number stands in its slot after the length
		assertTrue(pad.records.containsKey("D14:07"));
		assertTrue(pad.records.containsKey("D15:03"));
		byte[] d17 = pad.records.get("D17:012");
		assertEquals("07", new String(d17, 40, 2));
		assertEquals("14", new String(d17, 42, 2));
		assertEquals("A0000000031010", new String(d17, 8, 14));
		byte[] d19 = pad.records.get("D19:005");
		assertEquals("VISA", new String(d19, 8, 4));
		assertEquals("09", new String(d19, 102, 2));
		assertEquals("120000", new String(pad.records.get("D25:12"), 3, 6));
		assertEquals(-3, run(() -> xpi.createTable("ABC", 7)));
	}

	@Test
	public void amountsGoOutInCentsWhereTheLocaleWritesADecimalComma() throws Exception {
		List<String> sent = new ArrayList<String>();
		xpi.SetcommDataDel(packet -> sent.add(new String(packet.Data, StandardCharsets.ISO_8859_1)));
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals(0, run(() -> xpi.obtainTrack2Data(30, 12.5f)));
			assertTrue(sent.stream().anyMatch(frame -> frame.contains("S20030\u001C1250\u0003")));
			assertEquals(0, run(() -> xpi.cardAuthorization(12.5, 0, 1, new String[] {"9F02"}, true)));
			assertEquals("000000001250", XPI.ToHexString(xpi.vfiEMVAuthorization.emvTags.get("9F02")));
			assertEquals(0, run(() -> xpi.updateExtendedEMVRecord(5, 9, "VISA", 50, 100, 200, "DC4000".getBytes(),
					"001000".getBytes(), "DC4004".getBytes(), "B6004000".getBytes())));
			assertEquals("5000", new String(pad.records.get("D19:005"), 28, 4));
		} finally {
			Locale.setDefault(locale);
			xpi.SetcommDataDel(null);
		}
	}

	@Test
	public void dataEntry() throws Exception {
		pad.tipCents = 300;
		pad.cashbackCents = 2000;
		assertEquals(0, run(() -> xpi.dataEntryRequest(25.0, 0, true, false, 0)));
		assertEquals("3.00", xpi.vfiDataEntry.tipAmount);
		assertEquals("0.00", xpi.vfiDataEntry.cashbackAmount);
		assertEquals(0, xpi.vfiDataEntry.surchargeSelected);
		assertEquals("0.00", xpi.vfiDataEntry.surchargeAmount);

		pad.surchargeAccepted = true;
		assertEquals(0, run(() -> xpi.combinedPromptCommand(25.0, 0, 1, 1.5, 1, "123", PAN, "10|15", "20|40")));
		XPI.VFIDataEntry entry = xpi.vfiDataEntry;
		assertEquals(pad.serialNumber, entry.serialNumber);
		assertEquals(1, entry.amountConfirmed);
		assertEquals(1, entry.accountSelected);
		assertEquals(pad.pinBlock("1234", PAN), entry.pinBlock);
		assertEquals("2000", entry.cashbackAmount);
		assertEquals("300", entry.tipAmount);
		assertEquals(1, entry.surchargeSelected);
		pad.entryStatus = 2;
		assertEquals(2, run(() -> xpi.dataEntryRequest(25.0, 0, true, true, 0)));
	}

	@Test
	public void pinEntry() throws Exception {
		pad.pin = "9876";
		assertEquals(0, run(() -> xpi.acceptEncryptPIN(PAN)));
		assertEquals(pad.serialNumber, xpi.vfiEncryptionData.serialNumber);
		assertTrue(xpi.vfiEncryptionData.pinBlockStr.startsWith(pad.pinBlock("9876", PAN)));
		assertEquals(0, run(() -> xpi.acceptEncryptPINMessage(PAN, 4, 12, false, "ENTER", "PIN", "WAIT")));
		assertTrue(xpi.vfiEncryptionData.pinBlockStr.startsWith(pad.pinBlock("9876", PAN)));
		assertEquals(-3, run(() -> xpi.acceptEncryptPIN("1234")));
		pad.pin = null;
		assertEquals(-3, run(() -> xpi.acceptEncryptPIN(PAN)));
	}

	@Test
	public void macAndSecurity() throws Exception {
		byte[] data = "AMOUNT 12.50".getBytes();
		String mac = pad.mac(data);
		assertEquals(0, run(() -> xpi.createMac(data)));
		assertEquals(mac, new String(xpi.vfiEncryptionData.macBlock));
		assertEquals(pad.serialNumber, xpi.vfiEncryptionData.serialNumber);

		assertEquals(0, run(() -> xpi.validateMacResponse(mac.getBytes(), 0, "K1".getBytes(), "K2".getBytes(), "OK", "", data)));
		assertEquals(1, run(() -> xpi.validateMacResponse(mac.getBytes(), 0, "K1".getBytes(), "K2".getBytes(), "OK", "",
				"AMOUNT 99.99".getBytes())));
		assertEquals(0, run(() -> xpi.validateMacResponseFields(mac.getBytes(), 0, "OK", "", data, "I1".getBytes(),
				"D1".getBytes(), "IK".getBytes(), "DK".getBytes())));

		pad.accountSelection = 2;
		assertEquals(0, run(() -> xpi.doInteracRequest(1, 0, 12.5, PAN, data, true)));
		assertEquals(2, xpi.vfiEncryptionData.accountSelection);
		assertEquals(mac, new String(xpi.vfiEncryptionData.macBlock));
		assertEquals(pad.pinBlock("1234", PAN), new String(xpi.vfiEncryptionData.pinBlock));
		assertEquals(pad.serialNumber, xpi.vfiEncryptionData.serialNumber);
		assertEquals(-3, run(() -> xpi.doInteracRequest(1, 0, 0, PAN, data)));

		assertEquals(0, run(xpi::testPINPad));
		assertEquals(pad.pinBlock("1234", "0000000000000"), new String(xpi.vfiEncryptionData.pinBlock));
	}

	@Test
	public void framesEscapeEveryEqualsSignIncludingTheLrc() throws Exception {
		// "S66m" and "S66=P" both have '=' as their LRC; the second also carries '=' in the data
		for (String text : new String[] {"m", "=P"}) {
			assertEquals(text, 0, run(() -> xpi.createMac(text.getBytes())));
			assertEquals(pad.mac(text.getBytes()), new String(xpi.vfiEncryptionData.macBlock));
		}
	}

	@Test
	public void noBlockingModesReturnWithoutWaitingForTheReply() throws Exception {
		pad.replyDelayMs = 1500;
		xpi.noBlockingNextCommand(true);
		long start = System.currentTimeMillis();
		assertEquals(0, run(xpi::queryBatteryLevel));
		assertTrue(System.currentTimeMillis() - start < 1400);
		// only the next command: the one after it waits for its reply again
		pumpUntil(() -> false, 2000);
		pad.batteryLevel = 33;
		assertEquals(0, run(xpi::queryBatteryLevel));
		assertEquals(33, xpi.batteryPercent);

		xpi.noBlockingAllCommands(true);
		start = System.currentTimeMillis();
		assertEquals(0, run(xpi::queryBatteryLevel));
		assertEquals(0, run(xpi::queryPowerMode));
		assertTrue(System.currentTimeMillis() - start < 2800);
		xpi.noBlockingAllCommands(false);
		pumpUntil(() -> false, 2000);
	}
}
