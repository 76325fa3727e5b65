package com.solralio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pinpad.Bench.onDevice;
import static pinpad.Bench.pumpUntil;

import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import pinpad.Bench;
import pinpad.PinPad;

@RunWith(RobolectricTestRunner.class)
public class XpiConnectionTest {
	private PinPad pad;
	private XPI xpi;

	@Before
	public void setUp() {
		XPI.BT_Connected = false;
		XPI._downloadInfoDel = null;
		XPI._commDataDel = null;
	}

	@After
	public void tearDown() {
		if (xpi != null)
			xpi.stopBTConnection();
		pad.stop();
	}

	@Test
	public void connectsToThePairedPinPadAndQueriesTheBattery() throws Exception {
		pad = Bench.pairPinPad("MPM-100 0042");
		pad.batteryLevel = 63;
		xpi = new XPI();
		// pumpUntil returns whether the condition came true within the timeout, so the assertion
		// fails on a link that never comes up.
		assertTrue(pumpUntil(() -> XPI.BT_Connected, 5000));

		assertEquals(0, (int) onDevice(xpi::queryBatteryLevel));
		assertEquals(63, xpi.batteryPercent);
	}

	@Test
	public void connectsOnlyToAPadWhoseNameStartsWithTheGivenPrefix() throws Exception {
		pad = Bench.pairPinPad("MYPAD-7");
		xpi = new XPI();
		// The default constructor leaves a pad named MYPAD-7 alone for 1.5 s, while the "MYPAD"
		// prefix below connects to it.
		assertFalse(pumpUntil(() -> XPI.BT_Connected, 1500));
		xpi = new XPI("MYPAD");
		assertTrue(pumpUntil(() -> XPI.BT_Connected, 5000));
	}

	@Test
	public void connectsByAddressAndStops() throws Exception {
		pad = Bench.pairPinPad("PRINTER");
		List<String> info = new ArrayList<String>();
		xpi = new XPI();
		xpi.SetDownloadInfoDel(info::add);
		// No prefix matches PRINTER, so the link comes up only through the explicit
		// startBTConnection call.
		assertFalse(pumpUntil(() -> XPI.BT_Connected, 1500));
		xpi.startBTConnection("00:11:22:33:44:55");
		assertTrue(pumpUntil(() -> XPI.BT_Connected, 5000));
		// The collected messages are the failure text, so a mismatch shows what actually arrived.
		assertTrue(info.toString(), info.containsAll(List.of("Bluetooth Connecting...", "Bluetooth Connected", "Connected to PRINTER")));

		xpi.stopBTConnection();
		// Stopping has to clear the static flag again and report a disconnect through the
		// download-info delegate.
		assertTrue(pumpUntil(() -> !XPI.BT_Connected, 3000));
		assertTrue(info.contains("Bluetooth Disconnected"));
	}

	@Test
	public void commDataDelegateSeesEachFrameSentAndReceived() throws Exception {
		pad = Bench.pairPinPad("MPM-100 0042");
		pad.batteryLevel = 63;
		xpi = new XPI();
		List<XPI.DataPacket> packets = new ArrayList<XPI.DataPacket>();
		xpi.SetcommDataDel(packets::add);
		assertTrue(pumpUntil(() -> XPI.BT_Connected, 5000));
		// Frames from the connect handshake are dropped, so only the battery query's traffic is
		// compared.
		packets.clear();

		onDevice(xpi::queryBatteryLevel);
		List<String> seen = new ArrayList<String>();
		for (XPI.DataPacket p : packets)
			seen.add((p.IsTransmit ? "in " : "out ") + p.Channel + " " + XPI.ToHexString(p.Data));
		// channel switch, the G08 frame, the pad's ACK, the reply's payload, our ACK; the packets
		// carry the channel in use when the Handler reports them
		assertEquals(List.of("out 5 3D35", "out 5 02473038034C", "in 5 06", "in 5 3F", "out 5 06"), seen);
	}
}
