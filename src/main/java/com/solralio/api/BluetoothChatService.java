/*
 * Runs the Bluetooth link as a small state machine whose changes all go through synchronized
 * methods and are posted to the Handler. connect() tears down any pending connect thread or live
 * link before starting a ConnectThread. On success, connected() hands the socket to a
 * ConnectedThread and then reports the device name and STATE_CONNECTED. Connect failures and lost
 * links drop back to STATE_NONE with a toast. The lock that connect() takes from XPI is attached
 * to every read, so the Handler can wake the command that waits on it.
 */
package com.solralio.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Carries the bytes between XPI and the PIN pad over a Bluetooth serial port (RFCOMM) link. A
 * connect thread opens the socket; a connected thread then reads from it and hands every read to
 * the Handler. State changes, writes, the device name and failures are reported to the Handler
 * with the XPI.MESSAGE_* codes.
 */
public class BluetoothChatService {
	private static final String TAG = "BluetoothChatService";

	// Serial Port Profile
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	/**
	 * Read and written only under this object's monitor: setState, getState, connect and the block
	 * in write.
	 */
	private int mState;
	// The lock a command waits on; each READ carries it so processStream can wake the command.
	private Object mDatalock;

	public BluetoothChatService(Context context, Handler handler) {
		// May be null where the device has no Bluetooth adapter, which is why ConnectThread.run
		// checks it.
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_NONE;
		mHandler = handler;
	}

	private synchronized void setState(int state) {
		Log.d(TAG, "setState() " + mState + " -> " + state);
		mState = state;
		// arg1 carries the new state; arg2 is unused (-1).
		mHandler.obtainMessage(XPI.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	public boolean isConnected() {
		return getState() == STATE_CONNECTED;
	}

	/**
	 * Starts connecting to the device; replies are read for the given XPI, whose lockCode the
	 * waiting command is woken through.
	 */
	public synchronized void connect(BluetoothDevice device, XPI xpi) {
		// Every later read on the new link carries this lock.
		mDatalock = xpi.lockCode;
		// A pending connect is cancelled only while CONNECTING, but any live link is always
		// closed, so at most one reader thread feeds the Handler.
		if (mState == STATE_CONNECTING && mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		// connect() holds the monitor, so a ConnectThread that succeeds at once blocks in the
		// synchronized connected() until this returns; CONNECTING is therefore always reported
		// before CONNECTED.
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		// The ConnectThread is dropped without cancel(), because cancel() would close the socket
		// that the new ConnectedThread now owns.
		mConnectThread = null;
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		// The name is posted before setState, so the Handler sees MESSAGE_DEVICE_NAME ahead of
		// STATE_CONNECTED.
		Message msg = mHandler.obtainMessage(XPI.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(XPI.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		setState(STATE_CONNECTED);
	}

	public synchronized void stop() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		setState(STATE_NONE);
	}

	/**
	 * Writes the bytes if connected; otherwise they are dropped.
	 */
	public void write(byte[] out) {
		ConnectedThread r;
		// The thread reference is taken under the lock, but the write runs outside it, so a slow
		// socket write doesn't block getState, stop or connect.
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			r = mConnectedThread;
		}
		r.write(out);
	}

	private void sendToast(String text) {
		Message msg = mHandler.obtainMessage(XPI.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(XPI.TOAST, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	private synchronized void connectionFailed() {
		mConnectThread = null;
		sendToast("Unable to connect device");
		setState(STATE_NONE);
	}

	private synchronized void connectionLost(ConnectedThread lost) {
		// A reader that has been replaced or stopped cannot tear down the current link or post a
		// second toast.
		if (mConnectedThread != lost)
			return;
		mConnectedThread = null;
		sendToast("Device connection was lost");
		setState(STATE_NONE);
	}

	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		ConnectThread(BluetoothDevice device) {
			mmDevice = device;
			BluetoothSocket tmp = null;
			try {
				// If this throws, mmSocket stays null; run() then fails with a
				// NullPointerException inside its catch (Exception), and that ends in
				// connectionFailed.
				tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
			} catch (IOException e) {
				Log.e(TAG, "create() failed", e);
			}
			mmSocket = tmp;
		}

		public void run() {
			setName("ConnectThread");
			if (mAdapter != null)
				mAdapter.cancelDiscovery();
			try {
				mmSocket.connect();
			} catch (Exception e) {
				Log.e(TAG, "connect() failed", e);
				// The socket is closed before failure is reported, so nothing stays open after
				// STATE_NONE.
				cancel();
				connectionFailed();
				return;
			}
			connected(mmSocket, mmDevice);
		}

		void cancel() {
			try {
				if (mmSocket != null)
					mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		/**
		 * Volatile, so the read loop sees a cancel() made from another thread.
		 */
		private volatile boolean mmCanceled = false;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "temp sockets not created", e);
			}
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			setName("ConnectedThread");
			// One buffer is reused across reads, so each read is copied into a fresh array sized
			// to the byte count before being posted.
			byte[] buffer = new byte[1024];
			while (!mmCanceled) {
				try {
					int bytes = mmInStream.read(buffer);
					// End of stream takes the IOException path and counts as a lost link.
					if (bytes < 0)
						throw new IOException("end of stream");
					// Bytes read after a cancel are dropped, and a zero-length read posts nothing.
					if (mmCanceled || bytes == 0)
						continue;
					ReadBuffer recv = new ReadBuffer();
					recv.buffer = new byte[bytes];
					System.arraycopy(buffer, 0, recv.buffer, 0, bytes);
					recv.datalock = mDatalock;
					// arg1 is the byte count and obj is the ReadBuffer with its lock.
					mHandler.obtainMessage(XPI.MESSAGE_READ, bytes, -1, recv).sendToTarget();
				} catch (IOException e) {
					// cancel() closes the socket, so a blocked read throws; the flag turns that
					// into a quiet exit with no connectionLost.
					if (mmCanceled)
						break;
					// A pipe whose writing thread has ended reports this while the link is up;
					// the next write reopens it, so the reader keeps waiting.
					if ("Pipe broken".equals(e.getMessage()) || "Write end dead".equals(e.getMessage())) {
						// cancel() interrupts this sleep, which ends the loop.
						try { Thread.sleep(50); } catch (InterruptedException ie) { break; }
						continue;
					}
					Log.e(TAG, "disconnected", e);
					connectionLost(this);
					break;
				}
			}
		}

		void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
				mmOutStream.flush();
				// The Handler gets the very array that was written, and only after the flush; a
				// failed write is only logged and leaves the state unchanged.
				mHandler.obtainMessage(XPI.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
			} catch (IOException e) {
				Log.e(TAG, "Exception during write", e);
			}
		}

		void cancel() {
			mmCanceled = true;
			// The interrupt wakes a reader sleeping in the broken-pipe retry; closing the socket
			// unblocks one waiting in read().
			interrupt();
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}
	}
}
