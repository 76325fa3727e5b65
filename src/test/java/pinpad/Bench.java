/*
 * Sets up Robolectric's Bluetooth shadows and drives the main looper for tests. pairPinPad must
 * run before the plug-in connects, since it turns the adapter on and makes the named pad the only
 * bonded device. Tests then wait with pumpUntil, which runs what is posted to the main looper.
 * onDevice runs a blocking call on a worker thread so its replies can be handled meanwhile.
 */
package pinpad;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/** The user's part, through Robolectric's shadows: Bluetooth on, the PIN pad paired and powered. */
public final class Bench {
	private Bench() {
	}

	/** Switches Bluetooth on, pairs a PIN pad under the name and starts it on the shared socket. */
	public static PinPad pairPinPad(String name) throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName(name);
		shadowOf(adapter).setBondedDevices(Set.of(device));
		// The standard Serial Port Profile UUID.
		return new PinPad(device.createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
	}

	/** Keeps the main looper turning until the condition holds; false if it timed out. */
	public static boolean pumpUntil(BooleanSupplier done, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// One last idle runs anything posted while the condition was turning true.
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	/** Runs a blocking device call on its own thread while the main looper handles the replies. */
	public static <T> T onDevice(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task, "command").start();
		pumpUntil(task::isDone, 60000);
		return task.get();
	}
}
