/*
 * Runs MPMPlugin against the simulated pad that Bench pairs, sending each setting by name and
 * value and comparing the exact callbacks it produces. Most tests open the link with PASS_CODE
 * first. They set the pad's public fields, which stand for the user's input, before the setting
 * that reads them. A bad argument gives one Error=-1003 callback; a request with a result gives
 * Success, then the result.
 */
package com.zalvidor.rhoelements.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solralio.api.XPI;
import com.zalvidor.rhoelements.PluginSetting;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import pinpad.Bench;
import pinpad.PinPad;

/** Each setting sent as the runtime sends it; the page's callbacks are what is checked. */
@RunWith(RobolectricTestRunner.class)
public class MpmPluginTest {
	static final String PASS_CODE = "YOUR-MPM-PASS-CODE";
	/**
	 * Sixteen digits, an even count, so the card's 5A tag holds them with no F pad and reads back
	 * equal to PAN.
	 */
	static final String PAN = "4761739001010119";

	private MPMPlugin plugin;
	private PinPad pad;

	@Before
	public void setUp() throws Exception {
		// Both flags are static, so they are reset before each test; openChecks relies on
		// BT_Connected starting false.
		XPI.BT_Connected = false;
		MPM.StopthreadAfterFiringEvent = false;
		pad = Bench.pairPinPad("MPM-100 0042");
		pad.card = new PinPad.Card(PAN, "2512", "TEST/CARDHOLDER");
		plugin = new MPMPlugin();
		// Every callback navigates to this URL, and navigate throws on an empty one, so it is set
		// before any other setting.
		plugin.onSetting(new PluginSetting("dataevent", "http://page/mpm"));
	}

	@After
	public void tearDown() {
		pad.stop();
	}

	/** Sends a setting and returns the next callbacks as "method: data". */
	private List<String> send(String name, String value, int callbacks) {
		// Starting from the current size picks out only this setting's callbacks, since the page
		// keeps all earlier ones.
		int before = plugin.getPage().size();
		plugin.onSetting(new PluginSetting(name, value));
		// The result is ignored, so on a timeout the list is shorter and the caller's assertEquals
		// fails. With callbacks 0 the looper is idled once, and only callbacks posted by then are
		// seen.
		Bench.pumpUntil(() -> plugin.getPage().size() >= before + callbacks, 40000);
		List<String> got = new ArrayList<String>();
		for (String url : plugin.getPage().subList(before, plugin.getPage().size())) {
			String data = url.substring(url.indexOf("data=") + 5, url.indexOf("&method="));
			String method = url.substring(url.indexOf("&method=") + 8);
			got.add(URLDecoder.decode(method, StandardCharsets.UTF_8) + ": "
					+ URLDecoder.decode(data, StandardCharsets.UTF_8));
		}
		return got;
	}

	/** "TagIDs=T1|T2|Values=v1|v2" after the prefix, as a map. */
	private static Map<String, String> tags(String data, String prefix) {
		assertTrue(data, data.startsWith(prefix + "TagIDs="));
		// 7 skips "TagIDs=" and 8 skips "|Values=". With prefix "X: EMVTags=", the data "X:
		// EMVTags=TagIDs=8A|9F27|Values=3030|40" gives ids [8A, 9F27] and values [3030, 40].
		String[] ids = data.substring(prefix.length() + 7, data.indexOf("|Values=")).split("\\|");
		String[] values = data.substring(data.indexOf("|Values=") + 8).split("\\|");
		assertEquals(ids.length, values.length);
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < ids.length; i++)
			map.put(ids[i], values[i]);
		return map;
	}

	private void open() {
		assertEquals(List.of("open: Success"), send("open", PASS_CODE, 1));
	}

	@Test
	public void openChecksThePassCodeAndRefusesASecondOpen() {
		assertEquals(List.of("open: Error=-1000"), send("open", "WRONG-CODE", 1));
		open();
		assertTrue(XPI.BT_Connected);
		assertEquals(List.of("open: Error=-1004"), send("open", PASS_CODE, 1));
	}

	@Test
	public void anEventRaisedWhileThePageHandlesTheLastIsStillDelivered() throws Exception {
		MPM mpm = new MPM();
		List<String> got = new CopyOnWriteArrayList<String>();
		CountDownLatch pageBusy = new CountDownLatch(1);
		// The listener records each event and holds the first until pageBusy is released, so the
		// second event is raised while the first is still being handled.
		mpm.addEventListener(e -> {
			got.add(((MPMEventData) e).data);
			if (got.size() == 1)
				try {
					pageBusy.await();
				} catch (InterruptedException x) {
				}
		});
		mpm.Open(new String[] {PASS_CODE});
		assertTrue(Bench.pumpUntil(() -> got.size() == 1, 20000));
		// GetCardData gets its own thread in case it blocks while the listener is busy. "twelve"
		// is rejected, so its event is Error=-1003. join(300) gives it time to raise that event
		// before the release, and the test goes on either way.
		Thread request = new Thread(() -> mpm.GetCardData(new String[] {"twelve"}));
		request.start();
		request.join(300);
		pageBusy.countDown();
		assertTrue(Bench.pumpUntil(() -> got.size() == 2, 5000));
		assertEquals(List.of("Success", "Error=-1003"), got);
	}

	@Test
	public void closeEndsTheLinkAndAnswersWhenNotOpen() {
		assertEquals(List.of("close: Success"), send("close", "", 1));
		open();
		assertEquals(List.of("close: Success"), send("close", "", 1));
		assertFalse(XPI.BT_Connected);
		// a closed plug-in ignores requests
		assertEquals(List.of(), send("getbatterylevel", "", 0));
	}

	@Test
	public void promptMenuReturnsTheChosenOption() {
		open();
		// Choice 3 makes the pad answer "12" (9 + 3), which the plug-in reports as Pay, the fifth
		// part of the argument.
		pad.menuChoice = 3;
		assertEquals(List.of("promptmenu: Success", "promptmenu: Pay"),
				send("promptmenu", "CHOOSE//ONE//Cash//Card//Pay", 2));
		assertTrue(pad.display.contains("S13CHOOSE|ONE|Cash|Card|Pay|"));
		// 5 is outside 1 to 4, so the pad sends it back as status "05", which reaches the page as
		// Error=5.
		pad.menuChoice = 5;
		assertEquals(List.of("promptmenu: Success", "promptmenu: Error=5"), send("promptmenu", "ONLY", 2));
	}

	@Test
	public void keypadAndKeyBeepAreSwitched() {
		open();
		assertEquals(List.of("disablekeypad: Success"), send("disablekeypad", "", 1));
		assertEquals(List.of("disablekeybeep: Success"), send("disablekeybeep", "", 1));
		// These commands get no reply, and the pad sets its flags only after its reply delay, so
		// Success can come first. The pad handles frames in order, so once keyBeep changes, the
		// keypad flag has changed too.
		Bench.pumpUntil(() -> !pad.keyBeep, 2000);
		assertFalse(pad.keypadEnabled);
		assertFalse(pad.keyBeep);
		assertEquals(List.of("enablekeypad: Success"), send("enablekeypad", "", 1));
		assertEquals(List.of("enablekeybeep: Success"), send("enablekeybeep", "", 1));
		Bench.pumpUntil(() -> pad.keyBeep, 2000);
		assertTrue(pad.keypadEnabled);
		assertTrue(pad.keyBeep);
	}

	@Test
	public void readCardDataReportsTheCardAndItsEmvTags() {
		open();
		List<String> got = send("readcarddata", "12.50//0//0", 2);
		assertEquals("readcarddata: Success", got.get(0));
		String data = got.get(1);
		assertTrue(data, data.startsWith("readcarddata: AccountNumber=" + PAN + "|CardHolderName=TEST/CARDHOLDER"
				+ "|ExpiryDate=251231|Track1Data=%B" + PAN + "^TEST/CARDHOLDER^"));
		assertTrue(data, data.contains("|AID= A0000000031010|AppLabel= VISA CREDIT|ServiceCode= 101|EMVTags=TagIDs="));
		// each tag's value is given in hex at the tag's position
		Map<String, String> tags = tags(data, data.substring(0, data.indexOf("EMVTags=") + 8));
		// The test card carries eight EMV tags: 4F, 50, 5A, 5F24, 5F20, 5F30, 9F12 and 57.
		assertEquals(8, tags.size());
		assertEquals("5649534120435245444954", tags.get("50"));
		assertEquals(PAN, tags.get("5A"));

		assertEquals(List.of("readcarddata: Error=-1003"), send("readcarddata", "12.50//zero", 1));
		// With no card inserted, the pad reports a failure, seen as Error=1 after the Success.
		pad.card = null;
		assertEquals(List.of("readcarddata: Success", "readcarddata: Error=1"), send("readcarddata", "1//0//0", 2));
	}

	@Test
	public void promptMessageWaitsForTheKeyOnlyWhenAsked() {
		open();
		pad.key = 2;
		assertEquals(List.of("promptmessage: Success", "promptmessage: CANCEL"),
				send("promptmessage", "L1//L2//L3//L4//true", 2));
		// The flag is read without regard to case, and FALSE means no key wait, so only Success
		// comes back.
		assertEquals(List.of("promptmessage: Success"), send("promptmessage", "A//B//C//D//FALSE", 1));
		assertTrue(Bench.pumpUntil(() -> pad.display.contains("S14A|B|C|D"), 5000));
		assertEquals(List.of("promptmessage: Error=-1003"), send("promptmessage", "A//B//C//D//yes", 1));
		assertEquals(List.of("promptmessage: Error=-1003"), send("promptmessage", "A//B", 1));
	}

	@Test
	public void promptAdditionalInfoReturnsTipCashbackAndSurcharge() {
		open();
		// The pad keys amounts in cents, so 250 and 1000 reach the page as 2.50 and 10.00.
		pad.tipCents = 250;
		pad.cashbackCents = 1000;
		pad.surchargeAccepted = true;
		assertEquals(List.of("promptadditionalinfo: Success",
				"promptadditionalinfo: Tip=2.50|Cashback=10.00|SurchargeIndicator=1"),
				send("promptadditionalinfo", "20.00//0//true//true//1.50", 2));
		// a rejected amount is an error, not the last tip
		assertEquals(List.of("promptadditionalinfo: Success", "promptadditionalinfo: Error=-3"),
				send("promptadditionalinfo", "-1//0//true//true//0", 2));
		assertEquals(List.of("promptadditionalinfo: Error=-1003"),
				send("promptadditionalinfo", "ten//0//true//true//0", 1));
		assertEquals(List.of("promptadditionalinfo: Error=-1003"),
				send("promptadditionalinfo", "10//0//maybe//true//0", 1));
		// A non-zero entry status makes the pad answer with that code instead of amounts, and
		// status 3 is reported as CANCEL.
		pad.entryStatus = 3;
		assertEquals(List.of("promptadditionalinfo: Success", "promptadditionalinfo: CANCEL"),
				send("promptadditionalinfo", "10//0//false//false//0", 2));
	}

	@Test
	public void promptPinReturnsTheEncryptedPinBlock() throws Exception {
		open();
		pad.pin = "4321";
		List<String> got = send("promptpin", PAN + "//4//6//false//ENTER PIN", 2);
		assertEquals("promptpin: Success", got.get(0));
		String block = pad.pinBlock("4321", PAN);
		// The three digits after the block are the pad's PIN entry counter, which rises with each
		// entry, so any three digits are accepted.
		assertTrue(got.get(1), got.get(1).matches("promptpin: PinBlockStr=" + block + "\\d{3}\\|SerialNumber=" + pad.serialNumber));
		assertEquals(List.of("promptpin: Error=-1003"), send("promptpin", PAN + "//4", 1));
		assertEquals(List.of("promptpin: Error=-1003"), send("promptpin", PAN + "//four//6//false", 1));
		// a cancelled PIN entry is an error at once, not a success after the timeout
		pad.pin = null;
		long start = System.currentTimeMillis();
		assertEquals(List.of("promptpin: Success", "promptpin: Error=-3"), send("promptpin", PAN + "//4//6//true", 2));
		assertTrue(System.currentTimeMillis() - start < 10000);
	}

	@Test
	public void cancelPrevMethodSendsTheCancel() {
		open();
		assertEquals(List.of("cancelprevmethod: Success"), send("cancelprevmethod", "", 1));
	}

	@Test
	public void getBatteryLevelReportsThePercent() {
		open();
		pad.batteryLevel = 42;
		assertEquals(List.of("getbatterylevel: BatteryPercent=42"), send("getbatterylevel", "", 1));
		// The pad sends the level as one raw byte, 120 here, and the plug-in reports no more than
		// 100.
		pad.batteryLevel = 120;
		assertEquals(List.of("getbatterylevel: BatteryPercent=100"), send("getbatterylevel", "", 1));
	}

	@Test
	public void createMacAndValidateMacAgree() throws Exception {
		open();
		List<String> got = send("createmac", "AMOUNT=12.50", 2);
		String mac = pad.mac("AMOUNT=12.50".getBytes());
		assertEquals(List.of("createmac: Success", "createmac: MacBlock=" + mac), got);
		// The MAC data is the last of the seven fields, and the pad recomputes the MAC over it to
		// compare.
		assertEquals(List.of("validatemac: Success"),
				send("validatemac", mac + "//0//TPK//TAK//APPROVED//THANK YOU//AMOUNT=12.50", 1));
		assertEquals(List.of("validatemac: Error=1"),
				send("validatemac", mac + "//0//TPK//TAK//APPROVED//THANK YOU//AMOUNT=99.99", 1));
		assertEquals(List.of("validatemac: Error=-1003"), send("validatemac", mac + "//0//TPK", 1));
		assertEquals(List.of("validatemac: Error=-1003"), send("validatemac", mac + "//x//T//T//A//B//C", 1));
	}

	@Test
	public void completeOnlineEmvReturnsTheCardsTags() {
		open();
		// Decision 1 makes the pad return 9F27 as 40. Tag 8A's value "00" goes out as two ASCII
		// characters, so it comes back as 3030.
		List<String> got = send("completeonlineemv", "1//false//8A//00", 2);
		assertEquals("completeonlineemv: Success", got.get(0));
		assertEquals(Map.of("8A", "3030", "9F27", "40"), tags(got.get(1), "completeonlineemv: EMVTags="));
		assertEquals(List.of("completeonlineemv: Error=-1003"), send("completeonlineemv", "1//false//8A|91//00", 1));
		assertEquals(List.of("completeonlineemv: Error=-1003"), send("completeonlineemv", "yes//false//8A//00", 1));
	}

	@Test
	public void setEmvTagsThenGetEmvTagsReadsThemBack() {
		open();
		// Values are sent as text: 000000001250 becomes twelve ASCII bytes and reads back as
		// 303030303030303031323530.
		assertEquals(List.of("setemvtags: Success"), send("setemvtags", "9F02|5F2A//000000001250|0978", 1));
		List<String> got = send("getemvtags", "9F02|5F2A", 2);
		assertEquals("getemvtags: Success", got.get(0));
		assertEquals(Map.of("9F02", "303030303030303031323530", "5F2A", "30393738"),
				tags(got.get(1), "getemvtags: EMVTags="));
		assertEquals(List.of("setemvtags: Error=-1003"), send("setemvtags", "9F02", 1));
		// Two ids with one value give Error=-5 here, where completeonlineemv gives -1003 for the
		// same mismatch.
		assertEquals(List.of("setemvtags: Error=-5"), send("setemvtags", "9F02|5F2A//1", 1));
	}

	@Test
	public void authorizeCardWaitsForTheCardsAnswer() {
		open();
		pad.replyDelayMs = 800; // the card holder enters the PIN
		assertEquals(List.of("authorizecard: Success", "authorizecard: Success"),
				send("authorizecard", "1250//0//1//9F02|5F24//true//false//true//false", 2));
		assertEquals(List.of("authorizecard: Error=-1003"),
				send("authorizecard", "1250//0//1//9F02//true//no//true//false", 1));
		// The amount must be a whole number here: 1250 passes and 12.50 is refused, unlike
		// readcarddata, which takes 12.50.
		assertEquals(List.of("authorizecard: Error=-1003"), send("authorizecard", "12.50//0//1//9F02//true//false//true//false", 1));
	}

	@Test
	public void removeCardAsksForTheCard() {
		open();
		assertEquals(List.of("removecard: Success"), send("removecard", "PLEASE REMOVE//CARD", 1));
		// The pad clears its card when it handles the removal prompt.
		assertEquals(null, pad.card);
		assertEquals(List.of("removecard: Error=-1003"), send("removecard", "A//B//C", 1));
	}

	@Test
	public void getVersionNamesThePlugin() {
		assertEquals("MPM", MPMPlugin.getVersion().toString());
	}
}
