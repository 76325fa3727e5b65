package com.zalvidor.rhoelements.services;

import android.content.Intent;
import android.os.IBinder;

import java.security.InvalidParameterException;

import org.json.JSONArray;

import com.zalvidor.rhoelements.services.ScannerService.IScannerClient;

/**
 * IScannerImplementation.java
 * 
 * Interface used to abstract the Scanner implementation.
 * 
 */
public interface IScannerImplementation
{
	/**
	 * Start the scanner
	 * @param client - The client starting the scanner
	 */
	public void startScanner(IScannerClient client);

	/**
	 * Stop the scanner
	 * @param client - The client stopping the scanner
	 */
	public void stopScanner(IScannerClient client);
	
	/**
	 * Pause the scanner
	 * @return True if scanning was paused, false otherwise
	 */
	public boolean pauseScanner();

	/**
	 * Resume a previously paused scanner
	 */
	public void resumeScanner();

	/**
	 * Enable the scanning hardware
	 * @param client - The client enabling the scanner
	 */
	public void enableScanner(IScannerClient client);

	/**
	 * Disable the scanning hardware
	 * @param client - The client disabling the scanner
	 */
	public void disableScanner(IScannerClient client);

	/**
	 * Enumerates the scanners on the device
	 * @return - A JSONArray containing information about the scanners.
	 */
	public JSONArray enumerateScanners();

	/**
	 * Returns the default scanner
	 * @return the default scanner
	 */
	public String getDefaultScannerId();

	/**
	 * Change the active scanner used by the service.
	 * 
	 * @param client - The client requesting the scanner
	 * @param scannerId The opaque ID of the scanner.
	 * @throws InvalidParameterException if scannerId is not a valid scanner
	 */
	public void setScanner(IScannerClient client, String scannerId) throws InvalidParameterException;

	/**
	 * Register a scanner user
	 * @param client The client to register
	 */
	public void registerClient(IScannerClient client);

	/**
	 * Removes any references to the scanner for the given client
	 * @param client The client to remove
	 * @param forceDisable Whether to force the scanner to be disabled
	 */
	public void removeScannerUser(IScannerClient client, boolean forceDisable);

	/**
	 * Add a decode setting
	 * @param client The client the setting belongs to
	 * @param key Decode setting key
	 * @param value Decode setting value
	 */
	public void addDecodeSetting(IScannerClient client, String key, String value);

	/**
	 * Clear all settings of the given client
	 * @param client The client whose settings are cleared
	 */
	public void clearSettings(IScannerClient client);
	
	//******************************************************Service Callbacks***********************************************************************
	public IBinder onBind(Intent intent);
	/**
	 * Same signature as Service.onUnbind; in a Service, returning true asks the platform to call
	 * onRebind when clients bind again later.
	 */
	public boolean onUnbind(Intent intent);
	/**
	 * In a Service, onCreate runs once, before any onBind or onStartCommand.
	 */
	public void onCreate();
	/**
	 * In a Service, onDestroy is the last lifecycle callback, so anything still held must be
	 * released here.
	 */
	public void onDestroy();
	/**
	 * The returned int is a Service start mode such as START_STICKY or START_NOT_STICKY, telling
	 * the platform whether to restart the service if its process is killed.
	 */
	public int onStartCommand(Intent intent, int flags, int startId);
}
