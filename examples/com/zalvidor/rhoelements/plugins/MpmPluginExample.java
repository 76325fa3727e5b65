package com.zalvidor.rhoelements.plugins;

import com.solralio.api.XPI;
import com.zalvidor.rhoelements.PluginSetting;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import pinpad.Bench;
import pinpad.PinPad;

/**
 * Does the browser runtime's part for the plug-in: creates MPMPlugin and sends it settings as a
 * page would, on the main thread, keeping the main looper turning while the PIN pad answers. The
 * page's side prints every callback ("page <- ..."). Run: mvn test -Dtest=MpmPluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class MpmPluginExample {

	private MPMPlugin plugin;

	/**
	 * Counts the page entries before the setting and pumps for up to 40 s until the given number
	 * of new entries has arrived; with 0, as for dataevent, the condition holds at once.
	 */
	private void send(String name, String value, int callbacks) {
		System.out.println("setting " + name + " = " + value);
		int before = plugin.getPage().size();
		plugin.onSetting(new PluginSetting(name, value));
		Bench.pumpUntil(() -> plugin.getPage().size() >= before + callbacks, 40000);
	}

	@Test
	public void run() throws Exception {
		XPI.BT_Connected = false;
		PinPad pad = Bench.pairPinPad("MPM-100 0042");
		pad.card = new PinPad.Card("4761739001010119", "2512", "TEST/CARDHOLDER");
		pad.batteryLevel = 72;
		pad.pin = "4321";

		plugin = new MPMPlugin();
		send("dataevent", "http://page.example/mpm", 0);
		send("open", "YOUR-MPM-PASS-CODE", 1);
		send("getbatterylevel", "", 1);
		// Two callbacks are expected here and for promptpin, against one for the other settings.
		send("readcarddata", "12.50//0//0", 2);
		send("promptpin", "4761739001010119//4//6//false//ENTER PIN", 2);
		send("close", "", 1);
		pad.stop();
	}
}
