package com.solralio.api;

import android.app.Application;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import pinpad.Bench;
import pinpad.PinPad;

/**
 * The device library on its own: connects XPI to the PIN pad stand-in, runs a few commands and
 * prints what came back, then registers HeadphoneCheck and shows a plug event.
 * Run: mvn test -Dtest=XpiExample
 */
@RunWith(RobolectricTestRunner.class)
public class XpiExample {

	@Test
	public void run() throws Exception {
		// BT_Connected is static, so it is cleared first; otherwise a true value left by an
		// earlier run would end the wait below before this link is up.
		XPI.BT_Connected = false;
		PinPad pad = Bench.pairPinPad("VFI-PWM 0042");
		pad.card = new PinPad.Card("4761739001010119", "2512", "TEST/CARDHOLDER");

		XPI xpi = new XPI();
		xpi.SetDownloadInfoDel(info -> {
			if (info.startsWith("Bluetooth") || info.startsWith("Connected"))
				System.out.println("info: " + info);
		});
		Bench.pumpUntil(() -> XPI.BT_Connected, 5000);

		int rc = Bench.onDevice(xpi::queryBatteryLevel);
		System.out.println("queryBatteryLevel -> " + rc + ", battery " + xpi.batteryPercent + "%");
		rc = Bench.onDevice(() -> xpi.getCardData(30, 0, 12.50, 0));
		System.out.println("getCardData -> " + rc + ", account " + xpi.vfiCardData.accountNumber + ", expiry "
				+ xpi.vfiCardData.expiryDate + ", name " + xpi.vfiCardData.cardHolderName + ", label "
				+ xpi.vfiCardData.appLabel);
		rc = Bench.onDevice(() -> xpi.createMac("AMOUNT=12.50".getBytes()));
		System.out.println("createMac -> " + rc + ", MAC " + new String(xpi.vfiEncryptionData.macBlock)
				+ ", serial " + xpi.vfiEncryptionData.serialNumber);
		// The link and the pad are stopped before the headphone part, which needs neither.
		xpi.stopBTConnection();
		pad.stop();

		Application app = RuntimeEnvironment.getApplication();
		HeadphoneCheck check = new HeadphoneCheck(app);
		check.SetHeadphoneMessageDel(plugged -> System.out.println("headset plugged: " + plugged));
		app.registerReceiver(check, check.commandFilter);
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		Bench.pumpUntil(() -> true, 0);
	}
}
