package com.solralio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pinpad.Bench.onDevice;
import static pinpad.Bench.pumpUntil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import pinpad.Bench;
import pinpad.PinPad;

@RunWith(RobolectricTestRunner.class)
public class XpiConnectionTest {

	@Test
	public void connectsToThePairedPinPadAndQueriesTheBattery() throws Exception {
		XPI.BT_Connected = false;
		PinPad pad = Bench.pairPinPad("MPM-100 0042");
		pad.batteryLevel = 63;
		XPI xpi = new XPI();
		assertTrue(pumpUntil(() -> XPI.BT_Connected, 5000));

		assertEquals(0, (int) onDevice(xpi::queryBatteryLevel));
		assertEquals(63, xpi.batteryPercent);
		pad.stop();
	}
}
