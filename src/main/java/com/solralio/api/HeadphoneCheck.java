/*
 * Tracks headset plug state from broadcasts and forwards each change to one static listener. The
 * constructor builds a filter for the headset-plug and media-button actions, and onReceive reports
 * a change only when the plugged state flips.
 */
package com.solralio.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class HeadphoneCheck extends BroadcastReceiver {

	IntentFilter commandFilter = null;
	private Context mContext;

	public HeadphoneCheck(Context context) {
		super();
		mContext = context;

		if (commandFilter == null) {
			commandFilter = new IntentFilter();
		}
		commandFilter.addAction("android.intent.action.HEADSET_PLUG");
		commandFilter.addAction("android.intent.action.MEDIA_BUTTON");
	}

	public interface HeadphoneMessageDel {
		void headphoneMessageDel(boolean isPlugged);
	}

	/**
	 * Starts false, so an initial unplugged broadcast reports nothing.
	 */
	private boolean _isHeadsetPlugIn = false;

	/**
	 * Static, so it is shared by every instance and the last setter wins.
	 */
	public static HeadphoneMessageDel _headphoneMessageDel;

	public void SetHeadphoneMessageDel(HeadphoneMessageDel headphoneMessageDel) {
		_headphoneMessageDel = headphoneMessageDel;
	}

	private static void sendHeadphoneMessage(boolean isPlugged) {
		if (_headphoneMessageDel != null) {
			_headphoneMessageDel.headphoneMessageDel(isPlugged);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON)) {
			// Stops an ordered media-button broadcast from reaching lower-priority receivers.
			abortBroadcast();
		}

		if (intent.getAction().equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
			// A missing extra defaults to 99, which counts as plugged; negative values change
			// nothing.
			int iPlugState = intent.getIntExtra("state", 99);
			if (iPlugState >= 1) {
				if (!_isHeadsetPlugIn) {
					_isHeadsetPlugIn = true;
					sendHeadphoneMessage(true);
				}
			}
			if (iPlugState == 0) {
				if (_isHeadsetPlugIn) {
					_isHeadsetPlugIn = false;
					sendHeadphoneMessage(false);
				}
			}
		}

	}
}
