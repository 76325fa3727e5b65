/*
 * Tests HeadphoneCheck with real broadcasts on Robolectric's main looper. plug() sends a
 * headset-plug intent with the given state and idles the looper, so the receiver has run before
 * the next call.
 */
package com.solralio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeadphoneCheckTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private void plug(int state) {
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void reportsEachPlugChangeOnce() {
		HeadphoneCheck check = new HeadphoneCheck(app);
		app.registerReceiver(check, check.commandFilter);
		List<Boolean> events = new ArrayList<Boolean>();
		check.SetHeadphoneMessageDel(events::add);

		plug(0);
		plug(1);
		plug(1);
		plug(0);
		plug(0);

		// Of the five broadcasts, only the two that change the state reach the delegate: the first
		// 0 counts as no change, and each repeated 1 or 0 is ignored.
		assertEquals(List.of(true, false), events);
	}

	@Test
	public void abortsTheMediaButtonBroadcast() {
		HeadphoneCheck check = new HeadphoneCheck(app);
		IntentFilter high = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
		// Priority 100 puts the check ahead of the default-priority receiver, so that receiver
		// runs only if the check lets the broadcast through.
		high.setPriority(100);
		app.registerReceiver(check, high);
		boolean[] lowerGotIt = {false};
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				lowerGotIt[0] = true;
			}
		}, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));

		// It has to be an ordered broadcast, because only ordered broadcasts can be aborted by a
		// receiver.
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON), null);
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(lowerGotIt[0]);
	}
}
