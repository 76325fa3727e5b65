/*
 * Drives a card payment terminal over Bluetooth from an Android Activity subclass. Each public
 * command method (a descriptive alias plus a short coded twin) sets currentCommand and
 * waitingForResponse, builds a request payload and hands it to sendDataLRC, which frames it with
 * STX, ETX and an XOR check byte, doubles any '=' byte and writes it through BluetoothChatService.
 * Replies come back as MESSAGE_READ on mHandler into processStream, which strips channel markers
 * and escapes, validates the frame, sends an ACK, and fills responseCode and the public result
 * objects according to currentCommand. The calling thread meanwhile blocks in returnResponseCode
 * on lockCode for up to myLockCode milliseconds, so result fields are read only after the command
 * returns. Static delegates receive status text, raw packets and card swipe data, and are shared
 * by every instance.
 */
package com.solralio.api;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;
import java.util.Iterator;
import java.util.Map;
import java.util.Date;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/*****************************************************************************
 * XPI Class:  Interface class to communciate with Solralio payment devices
 ****************************************************************************/

public class XPI extends Activity {

	// Exception Codes
	public static final int Error_None = 0;
	/**
	 * Negative codes belong to this class and positive ones come from the device.
	 * returnResponseCode presets Error_FrameworkTimeout (-3) before waiting, so -3 is what a
	 * caller sees when no reply was parsed in time. C30 and setEMVTags return Error_BadData (-5)
	 * for rejected input, and processStream overwrites responseCode with two-digit values read
	 * from the reply.
	 */
	public static final int Error_Parameters = -1;
	public static final int Error_Write = -2;
	public static final int Error_FrameworkTimeout = -3;
	public static final int Error_BadResponse = -4;
	public static final int Error_BadData = -5;
	public static final int Error_NoResponse = -6;
	
	// Bluetooth Codes
	public static final int MESSAGE_OK = 0;
	/**
	 * These are the msg.what values that mHandler switches on. MESSAGE_OK, MESSAGE_N0_BLUETOOTH
	 * and MESSAGE_BLUETOOTH_OFF have no case in mHandler, so a message carrying one of them is
	 * ignored there.
	 */
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;	
	public static final int MESSAGE_N0_BLUETOOTH = 6;
	public static final int MESSAGE_BLUETOOTH_OFF = 7;
	public static final int MESSAGE_DOWNLOADINFODEL = 8;
	public static final int MESSAGE_COMMDATADEL = 9;
	public static final int MESSAGE_MSRDATADEL = 10;
	/**
	 * Bundle keys read by mHandler for MESSAGE_DEVICE_NAME and MESSAGE_TOAST.
	 */
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";
	/**
	 * Static flags written by checkBTConnection and shared by every instance. BT_On is only ever
	 * set to true here, so it records that the adapter was enabled at some check, not that it
	 * still is.
	 */
	public static boolean BT_Available = false;
	public static boolean BT_On = false;
	public static boolean BT_Initialized = false;
	/**
	 * This flag is static and shared by every XPI instance. It is written by the Handler and by
	 * timerThread.onPostExecute, so it reflects the last finished check, not the live link.
	 */
	public static boolean BT_Connected = false;
	
	/**
	 * A single listener of each kind serves the whole process, because these fields are static.
	 * The Set... methods replace them and the private set... dispatchers skip the call while a
	 * field is null.
	 */
	public static CommDataDel _commDataDel;
	public static DownloadInfoDel _downloadInfoDel;
	public static MSRDataDel _msrDataDel;
	public static DownloadBytesDel _downloadBytesDel;	
	
	/**
	 * Single-byte ASCII ACK (0x06) and NAK (21, i.e. 0x15) arrays. processStream uses the instance
	 * copies ack and nak both to report received ACK/NAK bytes and to answer a valid reply.
	 */
	public static byte[] ackS = {06};
	public static byte[] nakS = {21};
	
	/**
	 * Set only by the C20 reply parser. C20 clears it before sending, so null afterwards means the
	 * reply did not carry more than 10 bytes.
	 */
	public byte[] getEMVTagResponse;
	/**
	 * Created in checkBTConnection together with the chat service.
	 */
	private StringBuffer mOutStringBuffer;   

	private String SDKVer = "1.0.52";	 
	/**
	 * Name prefix used by connectToPairedDevice to pick a bonded device; when empty, two built-in
	 * prefixes are tried instead.
	 */
	private String _btName = "";
	
    private final String TAG = "XPI";
    private final boolean D = true;
	
	ReadBuffer recvBuffer = new ReadBuffer();
	/**
	 * Cleared just before the connection check on connect and set on every MESSAGE_READ, so it
	 * tells whether any bytes arrived since the last connect.
	 */
	private boolean gotData = false;
	/**
	 * Both flags are read and reset by returnResponseCode to skip the wait for a reply.
	 * noBlockingAllCommands sets both and noBlockingNextCommand sets only dontBlock.
	 */
	private boolean dontBlock = false;
	private boolean dontBlockAll = false;
	
	/**
	 * Monitor that returnResponseCode waits on for at most myLockCode milliseconds.
	 */
	public Object lockCode = new Object();	
	/**
	 * lastChannel is the channel of the last "=n" switch written by sendDataLRC, so the switch is
	 * sent only when the channel changes. It is reset to 0 on connect to force a fresh switch.
	 * lastInputChannel is the channel seen in incoming "=n" markers and is stamped on delivered
	 * DataPackets.
	 */
	public int lastChannel = 0;
	public int lastInputChannel = 0;
	
	/**
	 * processStream chooses its reply parser by this string. Several configuration commands set it
	 * to "00", which makes their reply parse as a bare two-digit code.
	 */
	public String currentCommand = "";
	public byte[] ack = {06};
	public byte[] nak = {21}; 
	/**
	 * Duplicate suppression for replies. MESSAGE_WRITE sets newPacket, and processStream keeps in
	 * lastLRC the sum of the last four bytes of the previous chunk, dropping a chunk with the same
	 * sum when nothing was written in between.
	 */
	boolean newPacket = false;
	int lastLRC = 0;
	
	/**
	 * True for commands that expect a reply. returnResponseCode treats false as no wait
	 * (responseCode 0 and a 300 ms pause), and processStream sets it back to false after parsing a
	 * valid reply.
	 */
	boolean waitingForResponse = false;
	public int responseCode = 0;
	
	// Data Structures Used
	public VFIDiagnostics vfiDiagnostics = new VFIDiagnostics();
	public VFISoftwareVersion vfiSoftwareVersion = new VFISoftwareVersion();
	public VFIDataEntry vfiDataEntry = new VFIDataEntry();
	public VFIEncryptionData vfiEncryptionData = new VFIEncryptionData();
	public VFIEMVCompletionData vfiEMVCompletionData = new VFIEMVCompletionData();
	public VFIEMVAuthorization vfiEMVAuthorization = new VFIEMVAuthorization();
	public VFIEMVTags vfiEMVTags = new VFIEMVTags();
	public VFICardData vfiCardData = new VFICardData();
	public VFIKeypadVersion vfiKeypadVersion = new VFIKeypadVersion();
	/**
	 * Text entered on the device, set from the Z50 reply (everything after its first three
	 * characters).
	 */
	public String sStringResponse = "";
	int uTimeout = 15;
	
	/**
	 * Reply values for single commands: batteryPercent from G08 (capped at 100), hostPowerMode
	 * from G09, promptResponse from S12, sCAPKFile from the D11 reply. bypassParsing makes
	 * returnResponseCode report 0 after a short wait without waiting for a reply, and
	 * keypadStateON is set from G13.
	 */
	public int batteryPercent = 0;
	public boolean hostPowerMode = false;
	public String promptResponse = "";
	public String sCAPKFile = ""; 
	public boolean bypassParsing = false;
	public boolean keypadStateON = false;
	
	// Intent request codes
    private final int REQUEST_CONNECT_DEVICE = 1;
    private final int REQUEST_ENABLE_BT = 2;
    // Name of the connected device
    private String mConnectedDeviceName = null;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the chat services
    private BluetoothChatService mChatService = null;
 
    /**
     * processTLV clears this list and appends the value of every C2 tag in the order met. The C30
     * parser reads index 0 as track 2, index 1 as track 1 and index 2 as track 3.
     */
    public ArrayList<byte[]> C2Array = new ArrayList<byte[]>();
      
    // The Handler that gets information back from the BluetoothChatService
    private final Handler mHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    			case MESSAGE_STATE_CHANGE:
    				Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
    				switch (msg.arg1) {
    					// On connect the status is announced, then the handler thread sleeps 500
    					// ms, so no other message is handled meanwhile. gotData is cleared, a
    					// timerThread is scheduled to check the link after another 500 ms, and the
    					// fixed startup string is written unframed, straight to the service.
    					// lastChannel goes back to 0 so the next sendDataLRC sends its channel
    					// switch again.
    					case BluetoothChatService.STATE_CONNECTED:
    					    if (mChatService != null) {
    					    	setDownloadInfoDel("Bluetooth Connected");
    					    	try {Thread.sleep(500);} catch (Exception w) {}
    					    	String s = "=o2=o4=o5";			    	
    							gotData = false;
    							// check the link once the delay (mS) has passed
    					    	new timerThread().execute(500);
    					    	mChatService.write(s.getBytes());
    							lastChannel = 0;
    					    }
    						break;
    					case BluetoothChatService.STATE_CONNECTING:
    						setDownloadInfoDel("Bluetooth Connecting...");
    						break;
    					case BluetoothChatService.STATE_LISTEN:
    					// LISTEN and NONE both mean the link is down, so the static BT_Connected
    					// flag is cleared for every instance.
    					case BluetoothChatService.STATE_NONE:
    						BT_Connected = false;
    						setDownloadInfoDel("Bluetooth Disconnected");
    						break;
    				}
    				break;

				// The service echoes each write here. Setting newPacket makes the next incoming
				// chunk bypass duplicate suppression. In this class IsTransmit is false for bytes
				// written to the device and true for bytes received from it, and the packet is
				// tagged with the last outgoing channel.
				case MESSAGE_WRITE:
					newPacket = true;
					byte[] writeBuf = (byte[]) msg.obj;
					DataPacket dp = new XPI.DataPacket();
					dp.IsTransmit = false;
					dp.Data = writeBuf;
					dp.Channel = lastChannel;
					setcommDataDel(dp);
					break;
	    			
    			// arg1 carries the number of valid bytes in the ReadBuffer, which may hold more.
    			// datalock is the object processStream notifies once it has parsed a valid reply.
    			case MESSAGE_READ:
    				ReadBuffer recv = (ReadBuffer) msg.obj;  
    				byte[] readBuf = recv.buffer;
    				gotData = true;
    				XPI.BT_Connected = true;
    				processStream(readBuf, msg.arg1, recv.datalock);					
    				break;
	    			
    			case MESSAGE_DEVICE_NAME:
    				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
    				setDownloadInfoDel("Connected to "
    						+ mConnectedDeviceName);
    				break;
    				
    			case MESSAGE_TOAST:
    				setDownloadInfoDel(msg.getData().getString(TOAST));
    				break;
    				
    			// These three cases pass an object posted with the matching code to its delegate,
    			// so the callback runs on the handler thread.
    			case MESSAGE_DOWNLOADINFODEL:
    				setDownloadInfoDel((String) msg.obj);
    				break;

    			case MESSAGE_COMMDATADEL:
    				setcommDataDel((DataPacket) msg.obj);
    				break;

    			case MESSAGE_MSRDATADEL:
    				setMsrDataDel((MSREventArgs) msg.obj);
    				break;
    		}
    	}
    };
    
    /**
     * Maximum wait in milliseconds for the next returnResponseCode call. Commands set 3000 or
     * 31000 just before calling it, returnResponseCode lowers it to 300 when no reply is awaited,
     * and it is reset to 31000 afterwards.
     */
    private int myLockCode = 31000;
    /**
     * Set by S21 even when its input is rejected, and used by the S21 reply parser to fill
     * surchargeAmount.
     */
    public double currentSurcharge = 0.0;

    /**
     * AsyncTask that sleeps the given delay off the UI thread and then, in onPostExecute on the
     * main thread, checks the link. If the service reports it is not connected, stopBTConnection
     * drops it, so the next startBTConnection rebuilds the service. Only the first vararg is used
     * as the delay.
     */
    private class timerThread extends AsyncTask<Integer, Void, String> {

        @Override
        protected String doInBackground(Integer... delay) {
            try {
                Thread.sleep(delay[0]);
            } catch(Exception e){}

            return "";
        }
        @Override
        protected void onPostExecute(String result) {
            // after the delay, refresh the Bluetooth connection state
            if (mChatService !=null){

                // A service that exists but is not connected is stopped and discarded, and a
                // missing service counts as disconnected.
                if (mChatService.isConnected())
                    BT_Connected=true;
                else {
                    stopBTConnection();
                    BT_Connected=false;
                }
            }
            else
                BT_Connected=false;
        }
    }
	/**
	 * Data packet - used for incoming and outgoing communication
	 *
	 */
	public class DataPacket
	{
		/**
		 * Raw bytes handed to the comm delegate. Channel is the value of lastChannel for writes
		 * and lastInputChannel for reads.
		 */
		public byte[] Data;
		public boolean IsTransmit;
		public int Channel;
		
		public void Clear()
		{
			Data = null;
			IsTransmit = false;
			Channel = 0;
		}
	}
    
    /**
     * Filled only from an S95 reply with code 00. Fields stay null when the reply has too few
     * separated fields or a field is too short for its fixed slice.
     */
    public class VFIDiagnostics{
    	
    	public String osversion; 
    	public String xpiVersion;
    	public String vxciVersion;    	
    	public String emvVersion; 
    	public String ctlsReaderFirmwareVersion;
    	public String vspVersion;
    	public String pinpadSerialNumber;
    	
    	public void Clear(){
    		osversion = null; 
    		xpiVersion = null;
    		vxciVersion = null;
    		emvVersion = null; 
    		ctlsReaderFirmwareVersion = null;
    		vspVersion = null;
    		pinpadSerialNumber = null;
    	}
    	
    }
    
    /**
     * Two-character fields sliced from a 16- or 17-byte G00 reply.
     */
    public class VFISoftwareVersion{    	
    	public String AppMajor; 
    	public String AppMinor;
    	public String AppBuild;
    	public String OSPlatform;    	
    	public String OSID; 
    	public String OSVersion;
    	public String OSSubVersion;
    	
    	public void Clear(){    	
    		AppMajor = null; 
        	AppMinor = null;
        	AppBuild = null;
        	OSPlatform = null;    	
        	OSID = null; 
        	OSVersion = null;
        	OSSubVersion = null;	
    	}    	
    }

    /**
     * Filled from S21 and S23 replies. Clear sets the int selections to -1, so -1 means the reply
     * did not include that field.
     */
    public class VFIDataEntry {
        public String tipAmount;
        public String cashbackAmount;
        public String surchargeAmount;
        public String serialNumber;
        public String pinBlock;
        public int amountConfirmed;
        public int accountSelected;
        public int cashbackSelected;
        public int tipSelected;
        public int surchargeSelected;

        public void Clear() {
            tipAmount = null;
            cashbackAmount = null;
            surchargeAmount = null;
            serialNumber = null;
            pinBlock = null;
            amountConfirmed = -1;
            accountSelected = -1;
            cashbackSelected = -1;
            tipSelected = -1;
            surchargeSelected = -1;
        }
    }
    
    /**
     * Shared by the Z60/Z62, S66, S68 and S70 parsers. S66, S68 and S70 call Clear first, so one
     * command's values never mix with another's.
     */
    public class VFIEncryptionData {    	
    	public int accountSelection;
    	public byte[] macBlock;
    	public byte[] pinBlock;
      	public String pinBlockStr;
      	public String serialNumber;
      	
    	public void Clear(){
    		macBlock = null;
    		pinBlock = null;
    		pinBlockStr = null;
    		serialNumber = null;
    		accountSelection = 0;
    	}
    }

    /**
     * TLV tags parsed from a C34 reply fragment.
     */
    public class VFIEMVCompletionData {
        public HashMap<String, byte[]> emvTags = null;

        public void Clear() {
            emvTags = null;
        }

    }
    
    /**
     * Filled from a C32 reply: the TLV fragment plus the final reply byte read as a digit into
     * pinSuccessful.
     */
    public class VFIEMVAuthorization {
    	public int pinSuccessful;
    	public HashMap<String, byte[]> emvTags;
    	
    	public void Clear(){
    		pinSuccessful = 0;
    		emvTags = null;
    	}    	
    }
    
    /**
     * TLV tags parsed from a C36 reply fragment.
     */
    public class VFIEMVTags {    	
    	public HashMap<String, byte[]> emvTags;
    	public void Clear(){
    		emvTags = null;
    	}
    }

    /**
     * Card details shared by the C30, S16 and S20 parsers. Each of them calls Clear before filling
     * in only what its reply carries.
     */
    public class VFICardData {
        public String AID;
        public String appPreferredName;
        public String appLabel;
        public boolean isTapped;
        public String serviceCode;
        public String cardHolderName;
        public byte[] track1;
        public byte[] track2;
        public byte[] track3;
        public String accountNumber;
        public String expiryDate;
        public HashMap<String, byte[]> emvTags = null;

        public void Clear() {
            AID = null;
            appPreferredName = null;
            appLabel = null;
            serviceCode = null;
            cardHolderName = null;
            track1 = null;
            track2 = null;
            track3 = null;
            accountNumber = null;
            expiryDate = null;
            emvTags = null;
            isTapped = false;
        }
    }
    
    /**
     * Two-character fields sliced from a 10- or 11-byte G03 reply.
     */
    public class VFIKeypadVersion {    	
    	public String Processor;
    	public String BootloaderMajor; 
    	public String BootloaderMinor;
    	public String FirmwareMajor;
    	public String FirmwareMinor;
    	    	    	
    	public void Clear(){
    		Processor = null;
        	BootloaderMajor = null; 
        	BootloaderMinor = null;
        	FirmwareMajor = null;
        	FirmwareMinor = null;

    	}    	
    }
    
    /**
     * Both constructors set up Bluetooth at once. Without a name, the automatic connect in
     * connectToPairedDevice falls back to its two built-in prefixes.
     */
    public XPI() {
    	checkBTConnection();
    }
    
    /**
     * BTName is matched as a prefix of the bonded device name, so "ABC" also matches "ABC-12".
     */
    public XPI(String BTName) {
    	_btName = BTName;
    	checkBTConnection();
    }

    /**
     * After this mChatService is null, so the next startBTConnection goes through
     * checkBTConnection and its automatic paired-device connect rather than connecting to the
     * device passed in.
     */
    public void stopBTConnection() {
    	if (mChatService != null)
    		mChatService.stop();
    	mChatService = null;
    }
    
    /**
     * When no service exists, the device argument is not used: checkBTConnection builds the
     * service and connects to the first matching bonded device instead.
     */
    public void startBTConnection(BluetoothDevice device) {
    	if (mChatService != null) {
    		mChatService.connect(device,this);
    	}
    	else
    		checkBTConnection();    	
    }

    /**
     * Same as the device overload, but the device is looked up by its MAC address through the
     * adapter first.
     */
    public void startBTConnection(String mac) {
    	if (mChatService != null) {
    		BluetoothDevice device= mBluetoothAdapter.getRemoteDevice(mac);
    		mChatService.connect(device,this);
    	}
    	else
    		checkBTConnection();    	
    }

    public String SDK_Version() {
    	return(SDKVer);
    }

    /**
     * Runs only when BT_On was set. It walks the bonded devices in the order the Set yields them
     * and connects to the first whose name starts with _btName, or with one of the two fixed
     * prefixes when _btName is empty, then stops. When nothing matches, no connection is started.
     */
    public void connectToPairedDevice() {
    	if (BT_On) {
    		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();                
    		if (pairedDevices.size() != 0) {  
    			Object mCtr[] = pairedDevices.toArray();  
    			for(int temp = 0; temp < pairedDevices.size(); temp++){  
    			  BluetoothDevice mdevice ;  
    			  mdevice = (BluetoothDevice)  mCtr[temp];  
    			  if (_btName.length()==0) {
    				  if (mdevice.getName().startsWith("VFI-PWM") || mdevice.getName().startsWith("MPM-100")) {
    					  startBTConnection(mdevice);    
    					  break;
    				  }
    			  }
    			  else {
    				  if (mdevice.getName().startsWith(_btName)) {
    					  startBTConnection(mdevice);    
    					  break;
    				  }
    			  }
    			}  
    		}
    	}
    }     
    
    /**
     * Copies len bytes starting at s into a new array; s + len must not exceed bytes.length. For
     * example trimByte(data, 2, data.length - 2) drops the two-digit reply code, as the S95 parser
     * does.
     */
    public byte[] trimByte(byte[] bytes, int s, int len) {
    	byte[] newB=new byte[len];
    	for (int x=0;x<len;x++)
    		newB[x]=bytes[x+s];
    	
    	return(newB);
    }
    
    /**
     * Each byte is cast to char one for one, without a charset. ASCII maps unchanged, while a byte
     * of 0x80 or more becomes a char from U+FF80 to U+FFFF, because the byte is sign-extended
     * first.
     */
    public String byteToString(byte[] bytes) {
        if (bytes == null ) return "";    //null safe
        if (bytes.length == 0) return "";    
    	StringBuilder s = new StringBuilder();
    	for (int x=0;x<bytes.length;x++) {
    		s.append((char)bytes[x]);
    	}
    	    	
    	return s.toString();
    }
    
    /**
     * Splits on the single char (char)pc and keeps empty fields, so the result always has at least
     * one element: "AB|CD|" with '|' as pc gives ["AB","CD",""]. A negative pc still matches its
     * byte because both sides go through a char cast: pc -17 becomes U+FFEF, which is what
     * byteToString makes of byte 0xEF. Each field is also printed to standard output.
     */
    public String[]  splitter (byte[] orig, int pc) {
	  String original = byteToString(orig);
	  String separator = "" + (char)pc;
	  
      Vector nodes = new Vector();

      // Parse nodes into vector
      int index = original.indexOf(separator);
      while(index>=0) {
          nodes.addElement( original.substring(0, index) );
          original = original.substring(index+separator.length());
          index = original.indexOf(separator);
      }
      // Get the last node
      nodes.addElement( original );

      // Create split string array
      String[] result = new String[ nodes.size() ];
      if( nodes.size() > 0 ) {
         for(int loop = 0; loop < nodes.size(); loop++)
         {
        	 result[loop] = (String)nodes.elementAt( loop );
        	 System.out.println(result[loop]);
         }
         return result;
      }
      else 
         return result;	  	  
    }

    /**
     * Same splitting rule as the byte[] overload, applied to a String that is already decoded.
     */
    public String[] splitter (String original, int pc) {
        String separator = "" + (char)pc;	    	
              
        Vector nodes = new Vector();
      // Parse nodes into vector
      int index = original.indexOf(separator);
      while(index>=0) {
          nodes.addElement( original.substring(0, index) );
          original = original.substring(index+separator.length());
          index = original.indexOf(separator);
      }
      // Get the last node
      nodes.addElement( original );

      // Create split string array
      String[] result = new String[ nodes.size() ];
      if( nodes.size() > 0 ) {
         for(int loop = 0; loop < nodes.size(); loop++)
         {
        	 result[loop] = (String)nodes.elementAt( loop );
        	 System.out.println(result[loop]);
         }
         return result;
      }
      else 
         return result;	  	  
    }    
    
    /**
     * Multi-character separator version: each match is cut out in turn and the text after the last
     * match becomes the final element.
     */
    public String[]  splitter (String original, String separator) {
      // Parse nodes into vector
        Vector nodes = new Vector();
        int index = original.indexOf(separator);
        while(index>=0) {
            nodes.addElement( original.substring(0, index) );
            original = original.substring(index+separator.length());
            index = original.indexOf(separator);
        }
        // Get the last node
        nodes.addElement( original );

        // Create split string array
        String[] result = new String[ nodes.size() ];
        if( nodes.size() > 0 ) {
           for(int loop = 0; loop < nodes.size(); loop++)
           {
          	 result[loop] = (String)nodes.elementAt( loop );
          	 System.out.println(result[loop]);
           }
           return result;
        }
        else 
           return result;	  	  
     }
    
    /**
     * Does nothing while a chat service already exists. It gets the default adapter and returns
     * early when the device has none, so BT_Available stays false. It records whether Bluetooth is
     * enabled right now, creates the service with mHandler as its callback, and starts the
     * automatic paired-device connect.
     */
    public void checkBTConnection() {
		// Get local Bluetooth adapter
        // If the adapter is null, then Bluetooth is not supported and exit
    	if (mChatService == null) {        	
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null)
            	return;
            BT_Available = true;
            if (mBluetoothAdapter.isEnabled()) {
            	BT_On = true;
            }
            if (mChatService == null) {
                mChatService = new BluetoothChatService(this, mHandler);
	            BT_Initialized = true;
                // Initialize the buffer for outgoing messages
                mOutStringBuffer = new StringBuffer("");   
                connectToPairedDevice();
            }
    	}
    }

	/**
	 * The string is turned into bytes with the platform default charset before framing.
	 */
	public void sendDataLRC(String command, int channel) {
		byte[] cmd = command.getBytes();
		sendDataLRC(cmd, channel);
	}
	
	/**
	 * MSR Data
	 *
	 */
	public class MSREventArgs
	{
		/**
		 * Swipe data built by processStream from "81." and "82." replies. Track1 is empty for the
		 * "81." form.
		 */
		public String PAN;
		public String Month;
		public String Track1;
		public String Year;
		public String Track2;
	
		public void Clear()
		{
			PAN = null;
			Month = null;
			Track1 = null;
			Year = null;
			Track2 = null;
		}
		
	}
	
	// Delegate classes Used in set delegate functions
	/**
	 * This delegate is called whenever there is data to be received from the comm port.
	 */
	public interface CommDataDel
	{
		/**
		 * This delegate is called when ever there is data available from the comm port available.
		 * @param data
		 */
		void commDataDel(DataPacket data);
	}

	/**
	 * This delegate is called to receive information messages, e.g. concerning the download or the connection
	 *
	 */
	public interface DownloadInfoDel
	{
		/**
		 * This delegate is called when ever there is a new information message available.
		 * @param data
		 */
		void downloadInfoDel(String data);
	}
	
	
	/**
	 * Invoked from processStream on the handler thread each time a reply starting "81." or "82."
	 * (longer than 10 bytes) is decoded.
	 */
	public interface MSRDataDel
	{
		/**
		 * This delegate is called when MSR data is available
		 * @param data
		 */
		void msrDataDel(MSREventArgs data);
	}	
	
	
	/**
	 * This delegate receives the number of completed and total download bytes
	 *
	 */
	public interface DownloadBytesDel
	{
		/**
		 * This delegate is called with the download byte counts.
		 * @param data
		 */
		void downloadBytesDel(DownloadBytesArgs data);
	}


	// Set comm data delegates
	public void SetcommDataDel(CommDataDel cDel)
	{
		// The field is static, so this replaces the listener for every XPI instance; passing null
		// stops the callbacks.
		_commDataDel = cDel;
	}
	// Function delegates for comm data 
	private static void setcommDataDel(DataPacket data)
	{
		// Runs the listener on the caller's thread, which for received data is the mHandler
		// thread, and silently drops the packet while no listener is set.
		if(_commDataDel != null)
		{
			_commDataDel.commDataDel(data);
		}
	}

	/**
	 * Download bytes
	 *
	 */
	public class DownloadBytesArgs
	{
		/**
		 * Byte counters handed to DownloadBytesDel.
		 */
		public int CompletedBytes;
		public int TotalBytes;
		
		public void Clear()
		{
			CompletedBytes = 0;
			TotalBytes = 0;
		}
		
	}
	
	// Set Download bytes
	public void SetDownloadBytesDel(DownloadBytesDel downloadDel)
	{
		// Static, so the last listener set wins for every instance.
		_downloadBytesDel = downloadDel;
	}
	// Function delegates for download bytes
	private static void setDownloadBytesDel(DownloadBytesArgs data)
	{
		// Null-checked dispatch to the download-bytes listener.
		if(_downloadBytesDel != null)
		{
			_downloadBytesDel.downloadBytesDel(data);
		}
	}
		
	// Set download info delegates
	public void SetDownloadInfoDel(DownloadInfoDel downloadDel)
	{
		// Receives status text such as connection changes and the packet traces that processStream
		// emits for every reply.
		_downloadInfoDel = downloadDel;
	}
	// Function delegates for download info
	private static void setDownloadInfoDel(String data)
	{
		// Null-checked dispatch; the text is dropped while no listener is set.
		if(_downloadInfoDel != null)
		{
			_downloadInfoDel.downloadInfoDel(data);
		}
	}
		
	// Set msr data delegates
	public void SetMsrDataDel(MSRDataDel msrDel)
	{
		// Static like the other delegates, so one swipe listener serves every instance.
		_msrDataDel = msrDel;
	}
	// Function delegates for msr data 
	private static void setMsrDataDel(MSREventArgs data)
	{
		// Null-checked dispatch of decoded swipe data.
		if(_msrDataDel != null)
		{
			_msrDataDel.msrDataDel(data);
		}
	}	
	

	/// <summary>
	/// Parses the tags and values from TLV data
	/// </summary>
	/// <param name="data">The byte[] with all of the data</param>
	/// <returns>The tags mapped to their values; C2 values are collected in C2Array</returns>
	public HashMap<String, byte[]> processTLV(byte[] data)
	{
		// Reads tag, length and value in turn until the data runs out; truncated input just
		// returns what was parsed so far. Each value is stored under its tag as upper-case hex, so
		// a repeated tag keeps its last value. Example: 9F 12 03 41 42 43 gives tag "9F12" (0x9F &
		// 0x1F is 0x1F, so the tag takes two bytes), length 3, value {0x41,0x42,0x43}. For E1 05
		// 5A 03 12 34 56 only the E1 header is consumed, then 5A is read as a tag inside it.
		HashMap<String, byte[]> dict = new HashMap<String, byte[]>();
		
		// Cleared on every call, so C2Array only ever holds the C2 values of the most recent
		// parse.
		C2Array.clear();
	    // Get length of data
		int vlen = data.length;
	    int index = 0;
	    // Information for indexing within this data
	    int count, len;
	    String sKey, sValue;
	    byte []bValue = new byte[1];
	    while(index < vlen)
	    {
	    	// Process Key (if the 5 lower bits of the first byte are set, the tag has two bytes)
	    	sKey = "";
	    	sValue = "";
	        // A first tag byte whose low five bits are all set marks a two-byte tag; the method
	        // never reads a third tag byte.
	        if((data[index] & 0x1F) == 0x1F)
	        {
	        	if(index + 1 >= vlen)
	        		return dict;
	        	bValue[0] = data[index];
	        	sKey += ToHexString(bValue);
	            index++;
	            bValue[0] = data[index];
	            sKey += ToHexString(bValue);
	            index++;
	        }
	        else
	        {
	        	bValue[0] = data[index];
	            sKey += ToHexString(bValue);
	            index++;
	        }
	        // End Process Key
	        if(index >= vlen)
	        	return dict;
	        // Process Length
	        switch(data[index])
	        {
		        // 0x81 means the length is the next byte, read unsigned: 81 C8 gives 200.
		        case (byte)0x81:
		        	//Length is specified by the next byte
		        	if(index + 1 >= vlen)
		        		return dict;
					len = data[index+1]&255;
					index += 2;
		        break;
		        // 0x82 means a two-byte big-endian length: 82 01 2C gives 1*256 + 44 = 300.
		        case (byte)0x82:
		        	//Length is specified by bytes 2 & 3
		        	if(index + 2 >= vlen)
		        		return dict;
					len = (data[index+1]&255)*256+(data[index+2]&255);
					index += 3;
		        break;
		        // The byte is read signed here, so an unmarked byte from 0x80 up (for example
		        // 0x90, giving -112) yields a negative length. The value check below then stops
		        // the parse, while an E-template simply continues.
		        default:
					//Length is specified by current byte
					len = data[index];
					index++;
		        break;
		    }
	        // End Process Length
			// Templates (tags starting with E) have no value of their own; their content is parsed as tags
			if(!sKey.toUpperCase().startsWith("E"))
			{
				// Process Value
				if(len < 0 || len > vlen - index)
					return dict;
	            // Each value byte is turned into two hex characters and back with FromHexString,
	            // which gives back the same bytes.
	            for(count = 0; count < len; count++)
	            {
	            	bValue[0] = data[index];
	            	sValue += XPI.ToHexString(bValue);
	                index++;
	            }
	            // A tag always yields at least two hex characters, so this check always passes
	            // here.
	            if(sKey.length() > 0)
	            {
		            // C2 values are collected in C2Array
		            if(sKey.toUpperCase().equals("C2"))
		            {
		            	// C2 values go only to C2Array, never into the returned map.
		            	C2Array.add(XPI.FromHexString(sValue));
		            	continue;
		            }	            
		            // Put key and value into array
		            dict.put(sKey.toUpperCase(), XPI.FromHexString(sValue));
	            }
	        }
	    }
	    return dict;
	}

	/// <summary>
	/// Encodes the data from a tag value hash array as TLV
	/// </summary>
	/// <param name="dict">Dictionary where the tags are</param>
	/// <returns>The encoded tags, an empty array if there are none</returns>
	private byte[] EncodeTags(HashMap<String, byte[]> dict)
	{
	    // Initialize local variables
	    int iIndex = 0, iMapSize = 0;
	    // Builds TLV bytes from the map entries in HashMap iteration order, not insertion order.
	    // Entries with a null tag or value are skipped, and a null or empty map gives an empty
	    // array.
	    byte[] pu8Combined = new byte[0], pu8Value, pu8Tag;
	    String sTag, str;
	    byte[] sValue;
		if(dict != null)
		{
			Set<Map.Entry<String, byte[]>> s = dict.entrySet();
			Object[] dictionary = s.toArray();
			iMapSize = dictionary.length;
		    // Check map size - 0 for no pairs
		    if(iMapSize > 0)
		    { 
		    	@SuppressWarnings("unchecked")
				Map.Entry<String, byte[]> key;
		        // For each pair in map
		        for (iIndex = 0; iIndex < dictionary.length; iIndex++)
		        {
		        	key = (Map.Entry<String, byte[]>) dictionary[iIndex];
		            // Retrieve tag and value from pair
		            sTag = key.getKey();
		            // The map key is the tag as hex text, for example "9F02", which becomes the
		            // bytes 9F 02.
		            sValue = key.getValue();
		            // If there is a value
		            if (sTag != null && sValue != null)
		            {
			            // Convert tag to byte[]
			            pu8Tag = FromHexString(sTag);
			            // Add Tag bytes to list
			            if (pu8Tag.length == 2)
			            {
			            	// Verify that two-byte tag is correctly formatted
			            	if((pu8Tag[0] & 0x1F) == 0x1F )
				            {
			                    pu8Combined = ByteArrayAppend(pu8Combined, pu8Tag);
				            }
			                else
			                {
			                	// A two-byte tag whose first byte lacks the 0x1F marker keeps only
			                	// its first byte, the same rule processTLV uses to decide a tag's
			                	// size.
			                	pu8Combined = ByteArrayAppend(pu8Combined,pu8Tag[0]);
			                }
			            }
			            else
			            {
			                pu8Combined = ByteArrayAppend(pu8Combined,pu8Tag);
			            }
			            // Convert value to byte[]
			            str = ToASCIIString(sValue,0,sValue.length);
			            // The value goes through ToASCIIString and back to bytes with the platform
			            // charset; ASCII bytes come through unchanged.
			            pu8Value = str.getBytes();
			            // Add length bytes to list
			            // If value length exceeds 255 bytes, use 2 length bytes
			            if (pu8Value.length > 255)
			            {
			                // Over 255 bytes: 0x82, then the length as two big-endian bytes; 300
			                // becomes 82 01 2C.
			                pu8Combined = ByteArrayAppend(pu8Combined,(byte)130); // 0x82: two length bytes follow
			                short u16Length = (short)pu8Value.length;
			                pu8Combined = ByteArrayAppend(pu8Combined,(byte)(u16Length >> 8));
			                pu8Combined = ByteArrayAppend(pu8Combined,(byte)u16Length);
			            }
			            // If value length exceeds 127 bytes, use a marker and 1 length byte
			            else if (pu8Value.length > 127)
			            {
			                // 128 to 255 bytes: 0x81, then one length byte; 200 becomes 81 C8.
			                pu8Combined = ByteArrayAppend(pu8Combined,(byte)129); // 0x81: one length byte follows
			                pu8Combined = ByteArrayAppend(pu8Combined,(byte)pu8Value.length);
			            }
			            // Otherwise, use 1 length byte
			            else
			            {
			                // Up to 127 bytes the length is a single byte, as processTLV's default
			                // case reads it.
			                pu8Combined = ByteArrayAppend(pu8Combined,(byte)pu8Value.length);
			            }
			            // Add value bytes to list
			            pu8Combined = ByteArrayAppend(pu8Combined,pu8Value);
		            }
		        }
		    }
		}
	    // Each ByteArrayAppend returned a new array, which is why every step reassigned
	    // pu8Combined.
	    return pu8Combined;
	   }

	/// <summary>
	/// Copies tags from a list to byte[]
	/// </summary>
	/// <param name="psTags">List where tags are</param>
	/// <returns>The encoded tags, an empty array if there are none</returns>
	private byte[] RetrieveTags(String[] psTags)
	{
	    // Initialize local variables
	    int iIndex = 0;
	    // Concatenates only tag bytes, with no lengths or values, following the same two-byte rule
	    // as EncodeTags. {"9F26","5A"} gives 9F 26 5A, and null entries are skipped.
	    byte[] pu8Value, pu8Tag, pu8Combined = new byte[0];
	    String sTag;
		if (psTags != null)
		{
			// For each tag in list
			for (iIndex = 0; iIndex < psTags.length; iIndex++)
			{
				// Retrieve tag
				sTag = psTags[iIndex];
				// If a tag exists
				if (sTag != null)
				{
		            // Convert tag to byte[]
		            pu8Tag = FromHexString(sTag);
		            // Add Tag bytes to list
		            if (pu8Tag.length == 2)
		            {
		            	if((pu8Tag[0] & 0x1F) == 0x1F )
			            {
			                pu8Combined = ByteArrayAppend(pu8Combined,pu8Tag);
			            }
		                else
		                {
		                	pu8Combined = ByteArrayAppend(pu8Combined,pu8Tag[0]);
		                }
		            }
		            else
		            {
		                pu8Combined = ByteArrayAppend(pu8Combined,pu8Tag);
		            }
				}
			}
		}
	    return pu8Combined;
	}

	/**
	 * Converts with the platform default charset, then writes unframed.
	 */
	public void sendMessage(String message)
	{
		sendMessage(message.getBytes());
	}
	/**
	 * Writes raw bytes with no framing. A service that exists but is not connected produces a
	 * status message and nothing is sent. A missing service or an empty message sends nothing and
	 * reports nothing.
	 */
	public void sendMessage(byte[] message)
	{
        // Check that we're actually connected before trying anything
        if (mChatService != null && mChatService.getState() != BluetoothChatService.STATE_CONNECTED)
        {
        	setDownloadInfoDel("Bluetooth Device Not Connected");
        }
 

        // Check that there's actually something to send
        else if (mChatService != null) 
        {
            // Get the message bytes and tell the BluetoothChatService to write
            if(message.length > 0)
            mChatService.write(message);
        }
    }
    /**
     * With both flags set, every following command returns from returnResponseCode after the short
     * 300 ms wait instead of waiting for a reply; passing false restores normal waiting.
     */
    public void noBlockingAllCommands(boolean value)
    {
    	dontBlockAll = value;
    	dontBlock = value;
    }
    /**
     * Affects one returnResponseCode call only: that call skips the wait and clears the flag again
     * (unless dontBlockAll is set).
     */
    public void noBlockingNextCommand(boolean value)
    {
    	dontBlock = value;
    }
	// DIAGNOSTIC
	public int diagnosticInfo()
	{return S95();}
	/**
	 * Sent on channel 2 and waits up to 3 s. The S95 parser fills vfiDiagnostics only when the
	 * reply code is 00.
	 */
	public int S95()
	{
		currentCommand = "S95";
		waitingForResponse = true;
		sendDataLRC("S95",2);
		myLockCode = 3000;
		return returnResponseCode(false);
	}
	public int connectionTest(int uTimeOut)
	{return _11(uTimeOut);}
	/**
	 * Sends "11" on channel 2 with the tag "_11", so the reply is parsed as a bare two-digit code;
	 * the timeout argument does not change the wait, which is always 3000 ms.
	 */
	public int _11(int uTimeOut)
	{
		currentCommand = "_11";
		waitingForResponse = true;
		sendDataLRC("11",2);
		myLockCode = 3000;
		return returnResponseCode(false);
	}

	/**
	 * Presets -3, chooses whether to wait, waits on lockCode for at most myLockCode ms, then
	 * always sleeps 300 ms before returning whatever responseCode holds by then, which
	 * processStream may have set. The calling thread is blocked for that time; if it is the thread
	 * mHandler runs on, processStream cannot run until the wait ends. Passing true skips the wait
	 * but keeps the 300 ms sleep.
	 */
	public int returnResponseCode(boolean returnImmediately)
	{
		// If nothing sets responseCode before the timeout, -3 is returned.
		responseCode = Error_FrameworkTimeout;
		// If bypassParsing, don't wait for a response code from the device
		if(bypassParsing || !waitingForResponse)
		{
			// No reply is expected, so success is assumed and the wait is cut to 300 ms.
			responseCode = 0;
			myLockCode = 300;
		}
		// This is used when no acknowledgment is truly necessary AND when you want to ensure the app
		// doesn't prevent other commands from being written
		if(dontBlockAll)
		{
			// Only allow this once; if there is another command, wait for a response back from the device
			if(!dontBlock)
			{
				// With dontBlockAll on but dontBlock off, this call waits normally and switches
				// dontBlock on, so the following calls skip their wait.
				dontBlock = true;
			}
			// There is another command
			else
			{
				// Both flags on: the call skips the wait, reporting 0 after 300 ms.
				responseCode = 0;
				myLockCode = 300;
			}
		}
		// If dontBlockAll is no longer true, then reset and don't wait for response again
		else if(dontBlock)
		{
			// A one-shot dontBlock is used up here, so only one command skips its wait.
			dontBlock = false;
			responseCode = 0;
			myLockCode = 300;
		}
		// Return immediately from this command
		if(returnImmediately);
		else
		{
			// Wait up to myLockCode milliseconds for a call back with the response code from the device
			synchronized(lockCode)
			{
				try 
				{
					// The wait also ends early when another thread calls notify on lockCode;
					// otherwise it runs the full timeout.
					lockCode.wait(myLockCode);
					myLockCode = 31000;
				}
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
		}
		// Reset whether or not a wait happened, so each command has to set its own timeout before
		// calling.
		myLockCode = 31000;
		// Sleep for 300 ms before returning the response code
		try
		{
			// This 300 ms sleep is added to every command that returns through here, including
			// those that skip the wait.
			Thread.sleep(300);
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		// Return response code
		return responseCode;
	}
	// GENERAL
	public int disableKeypad()
	{return G01();}
	/**
	 * The G01 to G07 keypad and power commands go out on channel 5, expect no reply, and return 0
	 * at once without calling returnResponseCode. The myLockCode value they set is overwritten by
	 * the next waiting command.
	 */
	public int G01()
	{
		currentCommand = "G01";
		waitingForResponse = false;
		sendDataLRC("G01",5);
		myLockCode = 3000;
		responseCode = 0;
		return responseCode;
	}
	public int enableKeypad()
	{return G02();}
	public int G02()
	{
		currentCommand = "G02";
		waitingForResponse = false;
		sendDataLRC("G02",5);
		myLockCode = 3000;
		responseCode = 0;
		return responseCode;
	}
	public int disableHostPower()
	{return G04();}
	public int G04()
	{
		currentCommand = "G04";
		waitingForResponse = false;
		sendDataLRC("G04",5);
		myLockCode = 3000;
		responseCode = 0;
		return responseCode;
	}
	public int enableHostPower()
	{return G05();}
	public int G05()
	{
		currentCommand = "G05";
		waitingForResponse = false;
		sendDataLRC("G05",5);
		myLockCode = 3000;
		responseCode = 0;
		return responseCode;
	}
	public int disableKeyBeep()
	{return G06();}
	public int G06()
	{
		currentCommand = "G06";
		waitingForResponse = false;
		sendDataLRC("G06",5);
		myLockCode = 3000;
		responseCode = 0;
		return responseCode;
	}
	public int enableKeyBeep()
	{return G07();}
	public int G07()
	{
		currentCommand = "G07";
		waitingForResponse = false;
		sendDataLRC("G07",5);
		myLockCode = 3000;
		responseCode = 0;
		return responseCode;
	}
    public boolean queryKeypadState()
    {return G13();}
    /**
     * keypadStateON is cleared first because the G13 parser only sets it from a 2-byte reply, and
     * then only when the first byte is binary 1. A missing reply therefore reads as off; the
     * response code is discarded.
     */
    public boolean G13()
    {
    	keypadStateON = false;
    	currentCommand = "G13";
		waitingForResponse = true;
    	sendDataLRC("G13",5);
    	myLockCode = 3000;
    	returnResponseCode(false);
    	return keypadStateON;
    }
	public int queryBatteryLevel()
	{return G08();}
	/**
	 * The G08 parser takes a single-byte reply as the percentage, capped at 100.
	 */
	public int G08()
	{
		currentCommand = "G08";
		waitingForResponse = true;
		sendDataLRC("G08",5);
		myLockCode = 3000;
		return returnResponseCode(false);
	}
	public int queryPowerMode()
	{return G09();}
	/**
	 * Reset first because the G09 parser only ever sets hostPowerMode to true, from a 1-byte reply
	 * equal to 1.
	 */
	public int G09()
	{
		hostPowerMode = false;
		currentCommand = "G09";
		waitingForResponse = true;
		sendDataLRC("G09",5);
		myLockCode = 3000;
		return returnResponseCode(false);
	}
	public int querySoftwareVersion()
	{return G00();}
	/**
	 * The reply is 16 or 17 bytes of two-character fields; only those lengths set responseCode to
	 * 0.
	 */
	public int G00()
	{
		currentCommand = "G00";
		waitingForResponse = true;
		sendDataLRC("G00",5);
		myLockCode = 3000;
		return returnResponseCode(false);
	}

	public int queryKeypadVersion()
	{return G03();}
	/**
	 * Parsed like G00, from a 10- or 11-byte reply.
	 */
	public int G03()
	{
		currentCommand = "G03";
		waitingForResponse = true;
		sendDataLRC("G03",5);
		myLockCode = 3000;
		return returnResponseCode(false);
	}
	public int powerDown()
	{return G10();}
	/**
	 * No reply is expected, so returnResponseCode cuts the wait to 300 ms and the call returns 0
	 * after about 600 ms.
	 */
	public int G10()
	{
		currentCommand = "G10";
		waitingForResponse = false;
		sendDataLRC("G10",5);
		myLockCode = 3000;
		return returnResponseCode(false);
	}

	// MSR
	public int enableMSR()
	{return Q40();}
	/**
	 * The Q40 to Q42 card-reader commands go out on channel 2 without expecting a reply, so each
	 * returns 0 after about 600 ms.
	 */
	public int Q40()
	{
		currentCommand = "Q40";
		waitingForResponse = false;
		sendDataLRC("Q40",2);
		myLockCode = 3000;
		return returnResponseCode(false);
	}

	public int disableMSR()
	{return Q41();}
	public int Q41()
	{
		currentCommand = "Q41";
		waitingForResponse = false;
		sendDataLRC("Q41",2);
		myLockCode = 3000;
		return returnResponseCode(false);
	}

	public int enableMSRDualTrack()
	{return Q42();}
	public int Q42()
	{
		currentCommand = "Q42";
		waitingForResponse = false;
		sendDataLRC("Q42",2);
		myLockCode = 3000;
		return returnResponseCode(false);
	}
	
	// EMV
	public int setROSParams(int uFloorLimit, int uThresh, int uTarget, int uPercent)
	{return C18(uFloorLimit,uThresh,uTarget,uPercent);}
	/**
	 * Fixed-width decimal fields: 18 digits each for the floor limit and threshold, then 6 each
	 * for target and percent, 51 characters in all. C18(5000,100,20,50) sends "C18" +
	 * "000000000000005000" + "000000000000000100" + "000020" + "000050". The reply code is in
	 * bytes 3-4 of a 5-byte reply.
	 */
	public int C18(int uFloorLimit, int uThresh, int uTarget, int uPercent)
	{
		currentCommand = "C18";
		waitingForResponse = true;
		sendDataLRC("C18"
				+ String.format("%018d",uFloorLimit)
				+ String.format("%018d",uThresh)
				+ String.format("%06d",uTarget)
				+ String.format("%06d",uPercent), 2);
		myLockCode = 3000;
		return returnResponseCode(false);
	}
	
	
	public int setEMVTag(String sTag, byte[] sValue)
	{return C19(sTag,sValue);}
	/**
	 * The tag is left-padded with '0' to four characters (a longer tag goes as is), the value
	 * length becomes three digits, and the value follows as raw characters. C19("5A", two bytes)
	 * sends "C19005A002" followed by those two bytes.
	 */
	public int C19(String sTag, byte[] sValue)
	{
		currentCommand = "C19";
		waitingForResponse = true;
	    StringBuilder sb = new StringBuilder();
	    sb.append("C19");
	    // Pad the tag to four characters
	    if(sTag.length() == 0)
	    	sb.append("0000");
	    if(sTag.length() == 1)
	    	sb.append("000");
	    if(sTag.length() == 2)
	    	sb.append("00");
	    if(sTag.length() == 3)
	    	sb.append("0");
	    sb.append(sTag);
	    
	    // Pad the value length to three digits
	    if(sValue.length < 10)
	    	sb.append("00");
	    else if(sValue.length < 100)
	    	sb.append("0");
	    
	    sb.append(String.valueOf(sValue.length));
	    
		sb.append(byteToString(sValue));
		
		sendDataLRC(sb.toString(),2);
		myLockCode = 3000;
		return returnResponseCode(false);
	}
	
	/**
	 * Same tag/length/value text as C19, repeated for each map entry in HashMap iteration order.
	 * {"9F02": six bytes} gives "9F02006" plus the six raw bytes. Every value must be non-null,
	 * since its length is read.
	 */
	public String encodeTags(HashMap<String, byte[]> transactionMap)
	{
		Set<Map.Entry<String, byte[]>> s = transactionMap.entrySet();
		Iterator<Map.Entry<String, byte[]>> it = s.iterator();
		StringBuilder sb = new StringBuilder();
		while(it.hasNext())
		{
			Map.Entry<String, byte[]> entry = it.next();
			String key = entry.getKey();
			byte[] value = entry.getValue();
			int length = value.length;
			// Pad the tag to four characters
			if(key.length() == 0)
				sb.append("0000");
			else if(key.length() == 1)
				sb.append("000");
			else if(key.length() == 2)
				sb.append("00");
			else if(key.length() == 3)
				sb.append("0");
			sb.append(key);
			// Pad the value length to three digits
			if(length < 10)
				sb.append("00");
			else if(length < 100)
				sb.append("0");
			sb.append(String.valueOf(length));
			sb.append(byteToString(value));
		}
		return sb.toString();
	}
	
	/// <summary>
	/// Sends data framed with STX, ETX and LRC; '=' bytes in the data are sent twice
	/// </summary>
	/// <param name="pu8Data">Data to be sent</param>
	/// <param name="u8Channel">Channel to send data on</param>
	public void sendDataLRC(byte[] pu8Data, int u8Channel)
	{
		// Sleep
		try
		{
			// Every frame is preceded by a 100 ms pause on the calling thread.
			Thread.sleep(100);
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		// The channel switch "=n" is written as its own unframed message only when the channel
		// differs from the last one; two commands on channel 2 in a row send it once.
		if(u8Channel != lastChannel)
		{sendMessage("=" + String.valueOf(u8Channel));lastChannel = u8Channel;}
		
		// Until any input channel is seen, incoming packets are tagged with the outgoing channel.
		if(lastInputChannel == 0)
			lastInputChannel = lastChannel;
		
		// Initialize local variables
	    int iIndex, iSTX = 0;
	    // Frame: STX 0x02, payload, ETX 0x03, LRC. The LRC is the XOR of all payload bytes, then
	    // XOR 0x03. For "11": 0x31 ^ 0x31 = 0, then ^ 3 gives 0x03, so the frame is 02 31 31 03
	    // 03.
	    int iLen = pu8Data.length;
	    byte u8LRC = 0;
	    byte[] pu8Msg = new byte[iLen + 3];
	    int u8EqualCount = 0;
		// Populate STX byte
	    pu8Msg[iSTX] = 2;
	    // For number of bytes in data
	    for (iIndex = 0; iIndex < iLen; iIndex++)
	    {
	        // Calculate LRC
	        u8LRC ^= pu8Data[iIndex];
	        // Populate message array
	        pu8Msg[iSTX+1+iIndex] = pu8Data[iIndex];
	        // 61 is '='; each one needs an extra byte in the escaped copy.
	        if(pu8Data[iIndex] == 61) u8EqualCount++;
	    }
	    // Populate ETX byte
	    // Populate LRC byte
	    pu8Msg[iSTX + iIndex + 1] = 3;
	    // The LRC is computed over the unescaped payload; the receiver's validatedData checks it
	    // the same way after removing escapes.
	    pu8Msg[iSTX + iIndex + 2] = (byte)(u8LRC ^= 3);
	    // The LRC byte itself can come out as '=' and must be doubled too.
	    if(pu8Msg[iSTX + iIndex + 2] == 61) u8EqualCount++;
	    int offset = 0;
	    // Send packet to be sent over channel
	    if(u8EqualCount > 0)
	    {
	    offset = 0;
	    // A '=' also starts the channel switch sent above, so each '=' byte (61) is sent twice.
	    // This array holds one extra byte per '=' counted in the data and the LRC.
	    byte[] adjustedMessage = new byte[pu8Msg.length+u8EqualCount];
	    // '=' also starts a channel switch, so each '=' in the payload or LRC is sent twice. For
	    // "A=B": 0x41 ^ 0x3D ^ 0x42 ^ 0x03 = 0x3D, so the LRC is '=' as well and the bytes 02 41
	    // 3D 42 03 3D become 02 41 3D 3D 42 03 3D 3D.
	    for(int x = 0; x < adjustedMessage.length; x++)
	    {
	    		// offset counts the '=' bytes already doubled, which maps each output slot back to
	    		// its source byte; x skips the slot just filled.
	    		adjustedMessage[x] = pu8Msg[x-offset];
	    		if(adjustedMessage[x] == 61)
	    		{
	    			adjustedMessage[x+1] = 61;
	    			offset++;
	    			x++;
	    		}
	    }
	    sendMessage(adjustedMessage);
	    }
	    else
	    sendMessage(pu8Msg);
	}	
	/**
	 * Same check value as sendDataLRC computes: XOR of all bytes, then XOR 0x03. {0x30,0x30} gives
	 * 0x03.
	 */
	public static byte calculateLRC(byte[] data)
	{
		byte LRC = 0;
		for(int index = 0; index < data.length; index++)
	    {	
	        // Calculate XOR LRC
	        LRC ^= data[index];
	    }

	    // XOR LRC with ETX
	    LRC ^= 3;
	    return LRC;
	}
	/**
	 * Unwraps a received frame from the first actualSize bytes of data, which may be longer. An
	 * optional leading ACK is skipped, the payload between STX and ETX is copied, and it is
	 * returned only when the final byte matches its LRC. A mismatch or a bad actualSize returns
	 * null, and a buffer shorter than 3 bytes or without either frame marker is returned
	 * unchanged.
	 */
	public static byte[] validatedData(byte[] data, int actualSize)
	{
		byte[] newData;
		// Buffers shorter than three bytes cannot hold STX, ETX and LRC and are returned as they
		// are.
		if(data.length >= 3)
		{
			// Used to indicate whether or not an ACK character exists
			int offset = 0;
			// If the first byte is an ACK
			if(data[0] == 6)
				offset = 1;

			// At least 3 bytes are required, plus one for a leading ACK, and actualSize must fit
			// the buffer; otherwise the result is null.
			if(actualSize > data.length || actualSize < 3 + offset)
				return null;

			// STX at the start or ETX before the LRC
			if(data[0 + offset] == 2 || data[data.length - 2] == 3)
			{
				// Payload length is actualSize less STX, ETX and LRC, less the ACK. For 06 02 30
				// 30 03 03 (actualSize 6): 6 - 3 - 1 = 2 bytes, "00".
				int length = (actualSize- 3) - (offset);
				newData = new byte[length];
				// Copy the payload after STX; the last two bytes are ETX and LRC
				for(int x = offset; x < actualSize - 3; x++)
				{
					newData[x - offset] = data[x+1];
				}
				// For 02 30 30 03 03 the payload 30 30 gives LRC 0x03, equal to the last byte, so
				// "00" is returned.
				if(data[actualSize - 1] == calculateLRC(newData))
				{
					data = newData;
					return newData;
				}
				else
				{
					data = null;
					return data;
				}
        	}
		}

		// Reached when neither frame marker was found: the whole buffer goes back to the caller
		// unchecked.
		return data;
	}

	/// <summary>
	/// Appends b2 to b1
	/// </summary>
	/// <param name="b1">The first array</param>
	/// <param name="b2">The array appended to b1</param>
	/// <returns>a new array holding both</returns>
	private byte[] ByteArrayAppend(byte[] b1, byte[] b2)
	{
			// Every ByteArrayAppend and combineByte variant returns a new array and leaves its
			// inputs untouched, so callers must reassign the result.
			return combineByte(b1,b2);
	}

	private byte[] ByteArrayAppend(byte[] b1, byte b)
	{
		byte[] rb = new byte[1];
		rb[0] = b;
			return combineByte(b1,rb);
	}
	/**
	 * Keeps the low 8 bits of the int, so 0xE1 is appended as one byte E1.
	 */
	private byte[] ByteArrayAppend(byte[] b1, int b)
	{
		byte[] rb = new byte[1];
		rb[0] = (byte)b;
		return combineByte(b1,rb);
	}
	/**
	 * String arguments are converted with the platform default charset.
	 */
	private byte[] combineByte(byte[] b1, String b2)
	{
		return combineByte(b1,b2.getBytes());
	}
	private byte[] combineByte(String b1, byte[] b2)
	{
		return combineByte(b1.getBytes(),b2);
	}
	/**
	 * The copy holds b1 followed by b2; length b1.length + b2.length.
	 */
	private byte[] combineByte(byte[] b1, byte[] b2)
	{
		 byte[] rb = new byte[b1.length + b2.length];
		 for(int x = 0; x < rb.length; x++)
		 {
			 if(x < b1.length)
			 {
				 rb[x] = b1[x];
			 }
			 else
			 {
				 rb[x] = b2[x - b1.length];
			 }
		 }
		 return rb;
	}

	/**
	 * An odd-length string gets a leading '0', so "ABC" becomes "0ABC", giving {0x0A,0xBC}.
	 * Non-hex characters are not rejected: Character.digit gives -1 for them, so "G0" yields (-1
	 * << 4) + 0 = -16, the byte 0xF0.
	 */
	public static byte[] FromHexString(String pString)
	{		
		int len = pString.length();
		if(len%2 ==1)
		{
			pString = "0" + pString;
			len++;
		}
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i+=2) {
			data[i / 2] = (byte) ((Character.digit(pString.charAt(i), 16) << 4) + Character
					.digit(pString.charAt(i + 1), 16));
		}
		return data;
	}
	/**
	 * An empty string gives an empty array; otherwise the platform default charset is used.
	 */
	public static byte[] FromASCIIString(String pString)
	{
		if(pString.length() == 0)
		{
			return new byte[0];
		}
		return pString.getBytes();
	}

	/**
	 * Two upper-case hex digits per byte, so {0x0A,0xFF} gives "0AFF". A null or empty array gives
	 * "".
	 */
	public static String ToHexString(byte[] b)
	{
		if (b == null)
			return "";
		if (b.length == 0)
			return "";
		StringBuffer ret = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			int v = b[i] & 0xFF;
			if (v < 16) {
				ret.append('0');
			}
			ret.append(Integer.toHexString(v));
			
		}
		return ret.toString().toUpperCase();
	}
	
	/**
	 * Decodes pDataLength bytes from pStartIndex with the platform charset; the range must lie
	 * inside pData. A null or empty array returns "".
	 */
	public static String ToASCIIString(byte[] pData, int pStartIndex, int pDataLength)
	{
		if (pData == null)
		      return "";
		if (pData.length == 0)
		      return "";
		byte[] newByte = new byte[pDataLength];
		for(int x = pStartIndex; x < pStartIndex + pDataLength; x++)
		{
			newByte[x-pStartIndex] = pData[x];
		}
		return new String(newByte);
	}
	/**
	 * Text to upper-case hex of its default-charset bytes: "AB" gives "4142".
	 */
	public static String ASCIItoHEX(String pString)
	{
		if (pString.length() == 0)
		      return "";
		byte[] convert = pString.getBytes();
		return XPI.ToHexString(convert);
	}
	/// <summary>
	/// Converts a string of hex characters to an ASCII string
	/// </summary>
	/// <param name="pString">string of hex characters to be converted</param>
	/// <returns></returns>
	public static String HEXtoASCII(String pString)
	{

		// Reverse of ASCIItoHEX: "4142" gives "AB"; an odd length gets a leading '0' through
		// FromHexString.
		if (pString.length() == 0)
		      return "";
		byte[] convert = FromHexString(pString);
		return new String(convert);
	}



    /**
     * Overwrites, rather than shifts, b1 from pos with b2 in a new array, growing it only when b2
     * runs past its end. insertByte([Z,8,0], 2, "HI") gives [Z,8,H,I]. The command builders size
     * their buffers so each insert fits exactly; a pos beyond b1 leaves zero bytes in the gap.
     */
    private byte[] insertByte(byte[] b1, int pos, byte[] b2) {
        int length = b1.length;
        if (b2.length + pos > length) {
            length = pos + b2.length;
        }
        byte[] rb = new byte[length];

        for (int x = 0; x < length; x++) {
            if (x < b1.length) {
                rb[x] = b1[x];
            }
        }

        for (int x = pos; x < b2.length + pos; x++) {
            rb[x] = b2[x - pos];
        }
        return rb;
    }

    //******************************************************************************************************************
    public int setEMVTags(String[] tag, String[] value) {
        // An empty tag array or tag and value arrays of unequal length return Error_BadData
        // without sending. Values become default-charset bytes, and a repeated tag keeps its last
        // value.
        if (tag.length == 0 || tag.length != value.length)
            return Error_BadData;
        HashMap<String, byte[]> maptags = new HashMap<String, byte[]>();
        for (int x = 0; x < tag.length; x++) {
            maptags.put(tag[x], value[x].getBytes());
        }
        return C21(maptags);
    }

    //******************************************************************************************************************
    public int setEMVTags(HashMap<String, byte[]> maptags) {
        return C21(maptags);
    }

    //******************************************************************************************************************
    public int C21(HashMap<String, byte[]> maptags) {

        // An empty map returns Error_BadData without sending. Otherwise the tag count is written
        // as two digits when under 10 and as is otherwise: three tags send "C2103" followed by
        // encodeTags output.
        int response_code = 0;

        if (maptags.size() == 0)
            response_code = Error_BadData;
        else {
            currentCommand = "C21";
            waitingForResponse = true;
            String tags = encodeTags(maptags);
            if (maptags.size() < 10)
                sendDataLRC("C210" + String.valueOf(maptags.size()) + tags, 2);
            else
                sendDataLRC("C21" + String.valueOf(maptags.size()) + tags, 2);

            myLockCode = 3000;
            response_code = returnResponseCode(false);

        }
        return response_code;
    }

    //******************************************************************************************************************
    public int getEMVTag(String sTag) {
        return C20(sTag);
    }

    //******************************************************************************************************************
    public int C20(String sTag) {

        // Sends "C2001" followed by the tag. The reply code is in bytes 3-4, and a reply of more
        // than 10 bytes yields getEMVTagResponse from character 8 up to two characters before the
        // end.
        currentCommand = "C20";
        waitingForResponse = true;

        getEMVTagResponse = null;
        sendDataLRC("C2001" + sTag, 2);
        myLockCode = 3000;
        return returnResponseCode(false);

    }

    //******************************************************************************************************************
    public int writeToScriptFile(int iScriptID, boolean bClear, int iNumScripts, byte[] pu8Data) {
        return C25(iScriptID, bClear, iNumScripts, pu8Data);
    }

    //******************************************************************************************************************
    public int writeToScriptFile(int iScriptID, boolean bClear, int iNumScripts, String sData) {
        return C25(iScriptID, bClear, iNumScripts, sData);
    }

    //******************************************************************************************************************
    public int C25(int iScriptID, boolean bClear, int iNumScripts, byte[] pu8Data) {
        // The bytes are sent as hex text, so the C25 length field (hex length / 2) equals the
        // original byte count.
        return C25(iScriptID, bClear, iNumScripts, ToHexString(pu8Data));
    }

    //******************************************************************************************************************
    public int C25(int iScriptID, boolean bClear, int iNumScripts, String sData) {

        // Out-of-range ids or counts, or null data, return 101 before anything is sent. Layout:
        // "C25", 2-digit script id, '0' when bClear else '1', 2-digit script count, 3-digit byte
        // count, then the hex text. (7, true, 1, "9F1801") sends "C25" "07" "0" "01" "003"
        // "9F1801".
        currentCommand = "C25";
        waitingForResponse = true;
        if (iScriptID < 0 || iScriptID > 99 || iNumScripts < 0 || iNumScripts > 99 || sData == null)
            return 101;

        byte pu8Data[] = new byte[sData.length() + 11];

        pu8Data[0] = 0x43;
        pu8Data[1] = 0x32;
        pu8Data[2] = 0x35;

        byte s[] = String.format("%02d", iScriptID).getBytes();
        pu8Data[3] = s[0];
        pu8Data[4] = s[1];

        pu8Data[5] = (bClear) ? (byte) 0x30 : (byte) 0x31;

        s = String.format("%02d", iNumScripts).getBytes();
        pu8Data[6] = s[0];
        pu8Data[7] = s[1];

        s = String.format("%03d", sData.length() / 2).getBytes();
        pu8Data[8] = s[0];
        pu8Data[9] = s[1];
        pu8Data[10] = s[2];

        byte sDataByte[] = sData.getBytes();
        for (int i = 0; i < sData.length(); i++)
            pu8Data[i + 11] = sDataByte[i];

        sendDataLRC(pu8Data, 2);
        myLockCode = 3000;
        return returnResponseCode(false);
    }

    //******************************************************************************************************************
    public static int dataToShort(byte[] data, int startByte) {
        // Big-endian unsigned 16-bit value from two bytes: 01 92 gives 1*256 + 146 = 402.
        return ((data[startByte] & 0xFF) * 256) + (data[startByte + 1] & 0xFF);
    }

    //******************************************************************************************************************
    private static byte[] DoubleToBCDCentBytes(double dValue) {
        // Amount to packed BCD cents: 12.34 gives "1234", that is {0x12,0x34}; 1.5 gives "150",
        // padded to "0150", that is {0x01,0x50}.
        String s = String.format(Locale.US, "%.2f", dValue).replace(".", "");
        if (s.length() % 2 == 1)
            s = "0" + s;
        return FromHexString(s);
    }

    //******************************************************************************************************************
    private static byte IntToBCD(int iVal) {
        // Packs a value below 99 as one BCD byte, so 12 gives 0x12. Values of 99 or more give
        // 0xFF.
        byte u8Byte = (byte) 0xFF;

        if (iVal < 99) {
            u8Byte = (byte) (iVal / 10);
            u8Byte <<= 4;
            u8Byte += (byte) (iVal % 10);
        }
        return u8Byte;
    }

    //******************************************************************************************************************
    public int getCardData(int iTimeout, int iLangCode, double dAmount, double dOtherAmount) {
        return C30(iTimeout, iLangCode, dAmount, dOtherAmount);
    }

    //******************************************************************************************************************
    public int C30(int iTimeout, int iLangCode, double dAmount, double dOtherAmount) {
        // Rejects negative amounts with Error_BadData before sending. Otherwise builds "C30", a
        // 2-byte length, then C1-tagged fields, each a one-byte length and its value. The date and
        // time fields carry values fixed in code, not read from the clock.
        currentCommand = "C30";
        waitingForResponse = true;
        responseCode = Error_BadData;
        if (dAmount < 0 || dOtherAmount < 0)
            return responseCode;
        byte pu8Data[] = new byte[29];

        pu8Data[0] = 0x43;
        pu8Data[1] = 0x33;
        pu8Data[2] = 0x30;
        pu8Data[3] = 0x00;
        pu8Data[4] = 0x00;

        //Set Timeout to iTimeout
        pu8Data[5] = (byte) 0xC1;
        pu8Data[6] = 0x01;
        // Timeouts above 255 are replaced by 0x30 (48); smaller values go as one byte.
        pu8Data[7] = (byte) ((iTimeout > 255) ? 0x30 : iTimeout);

        //Set requested services to Accounts
        pu8Data[8] = (byte) 0xC1;
        pu8Data[9] = 0x01;
        pu8Data[10] = 0x01;

        //Set transaction date YYMMDD
        pu8Data[11] = (byte) 0xC1;
        pu8Data[12] = 0x03;
        pu8Data[13] = IntToBCD(1);
        pu8Data[14] = IntToBCD(2);
        pu8Data[15] = IntToBCD(7);

        //Set transaction time HHMMSS
        pu8Data[16] = (byte) 0xC1;
        pu8Data[17] = 0x03;
        pu8Data[18] = IntToBCD(10);
        pu8Data[19] = IntToBCD(12);
        pu8Data[20] = IntToBCD(13);

        //Set Transaction type to Debit
        pu8Data[21] = (byte) 0xC1;
        pu8Data[22] = 0x01;
        pu8Data[23] = 0x00;

        //Set language code as ASCII digit
        pu8Data[24] = (byte) 0xC1;
        pu8Data[25] = 0x01;
        // The language code becomes an ASCII digit: 1 is sent as '1' (0x31).
        pu8Data[26] = (byte) (0x30 + iLangCode);

        //Set transaction flags
        pu8Data[27] = (byte) 0xC1;
        pu8Data[28] = 0x00;
        if (dAmount > 0.00) {

            //Transaction Amount in whole cents
            pu8Data = ByteArrayAppend(pu8Data, 0xC1);
            pu8Data = ByteArrayAppend(pu8Data, 0x04);

            // The amount becomes whole cents as a 4-byte big-endian number: 12.34 gives "12.34",
            // then 1234, then 00 00 04 D2.
            String amtStr = convertToCurrency(dAmount);
            amtStr = amtStr.replace(".", "");
            int amt = Integer.valueOf(amtStr);
            byte b1 = (byte) ((amt >> 24) & 0xFF);
            pu8Data = ByteArrayAppend(pu8Data, b1);
            b1 = (byte) ((amt >> 16) & 0xFF);
            pu8Data = ByteArrayAppend(pu8Data, b1);
            b1 = (byte) ((amt >> 8) & 0xFF);
            pu8Data = ByteArrayAppend(pu8Data, b1);
            b1 = (byte) (amt & 0xFF);
            pu8Data = ByteArrayAppend(pu8Data, b1);

            //Transaction Amount in cent decimal
            pu8Data = ByteArrayAppend(pu8Data, 0xC1);
            pu8Data = ByteArrayAppend(pu8Data, 0x04);
            amtStr = convertToCurrency(dAmount);
            amtStr = amtStr.replace(".", "");
            amt = Integer.valueOf(amtStr);
            b1 = (byte) ((amt >> 24) & 0xFF);
            pu8Data = ByteArrayAppend(pu8Data, b1);
            b1 = (byte) ((amt >> 16) & 0xFF);
            pu8Data = ByteArrayAppend(pu8Data, b1);
            b1 = (byte) ((amt >> 8) & 0xFF);
            pu8Data = ByteArrayAppend(pu8Data, b1);
            b1 = (byte) (amt & 0xFF);
            pu8Data = ByteArrayAppend(pu8Data, b1);

        }

        // The length field counts everything after the 5-byte header: 29 bytes without an amount
        // give 24, and 41 bytes with the amount fields give 36 (0x0024).
        pu8Data[3] = (byte) ((pu8Data.length - 5) >> 8);
        pu8Data[4] = (byte) (pu8Data.length - 5);

        sendDataLRC(pu8Data, 2);
        myLockCode = 31000;
        return returnResponseCode(false);
    }

    //******************************************************************************************************************
    public int completeOnlineEMV(int iHostDecision, boolean bDisplayResult, HashMap<String, byte[]> tags) {
        return C34(iHostDecision, bDisplayResult, tags);
    }

    //******************************************************************************************************************
    public int C34(int iHostDecision, boolean bDisplayResult, HashMap<String, byte[]> tags) {
        // A null tag map sends nothing and returns through returnResponseCode(true) without
        // waiting, so the result is the preset -3. Otherwise the payload is "C34", a 2-byte
        // length, C1 decision, C1 display flag, then an E1 block holding the EncodeTags output.
        currentCommand = "C34";
        waitingForResponse = true;
        boolean rc = true;

        if (tags != null) {
            rc = false;
            byte pu8Params[] = EncodeTags(tags);

            byte pu8Data[] = new byte[13];

            pu8Data[0] = 0x43; //'C'
            pu8Data[1] = 0x33; //'3'
            pu8Data[2] = 0x34; //'4'

            pu8Data[3] = 0x00; //HI Byte Length
            pu8Data[4] = 0x00; //LO Byte Length

            pu8Data[5] = (byte) 0xC1; //C1
            pu8Data[6] = 0x01; //Length
            pu8Data[7] = (byte) iHostDecision; //(0= Force Reversal, 1 = Approve, 2 = Unable to Go Online)

            pu8Data[8] = (byte) 0xC1; //C1
            pu8Data[9] = 0x01; //Length
            pu8Data[10] = (byte) ((bDisplayResult) ? 0x01 : 0x00); //When sending C1, Terminal display the icc response to transaction results

            pu8Data[11] = (byte) 0xE1; //E1
            pu8Data[12] = (byte) pu8Params.length;

            pu8Data = ByteArrayAppend(pu8Data, pu8Params);

            // The header length is fixed after the tag block is appended, since only then is the
            // total size known.
            short u16Length = (short) (pu8Data.length - 5);

            pu8Data[3] = (byte) (u16Length >> 8);
            pu8Data[4] = (byte) u16Length;

            sendDataLRC(pu8Data, 2);
        }

        myLockCode = 3000;
        return returnResponseCode(rc);
    }

    //******************************************************************************************************************
    public int getEMVTags(String[] psTags) {
        return C36(psTags);
    }

    //******************************************************************************************************************
    public int C36(String[] psTags) {
        // A null or empty tag list sends nothing and returns -3 without waiting. For {"9F26","5A"}
        // the payload is 43 33 36 00 05 E1 03 9F 26 5A: an E1 block listing the wanted tags, and
        // the 2-byte length counts that block.
        currentCommand = "C36";
        waitingForResponse = true;
        boolean rc = true;

        if (psTags != null && psTags.length > 0) {
            rc = false;

            byte pu8Tags[] = RetrieveTags(psTags);
            byte pu8Param[] = new byte[2];

            pu8Param[0] = (byte) 0xE1;
            pu8Param[1] = (byte) pu8Tags.length;

            pu8Param = ByteArrayAppend(pu8Param, pu8Tags);

            byte pu8Data[] = new byte[5];

            pu8Data[0] = 0x43; //'C'
            pu8Data[1] = 0x33; //'3'
            pu8Data[2] = 0x36; //'6'

            short u16Len = (short) pu8Param.length;
            pu8Data[3] = (byte) (u16Len >> 8);
            pu8Data[4] = (byte) u16Len;

            pu8Data = ByteArrayAppend(pu8Data, pu8Param);

            sendDataLRC(pu8Data, 2);

        }

        myLockCode = 3000;
        return returnResponseCode(rc);
    }

    //******************************************************************************************************************
    public int removeCard(String sMsg1, String sMsg2) {
        return I02(sMsg1, sMsg2);
    }

    //******************************************************************************************************************
    public int removeCard() {
        return I02();
    }

    //******************************************************************************************************************
    public int I02(String sMsg1, String sMsg2) {
        // Layout "I02", FS (0x1C), message 1, FS, message 2; the buffer size 5 + both lengths fits
        // exactly when the messages are single-byte characters.
        currentCommand = "I02";
        waitingForResponse = true;
        byte pu8Data[] = new byte[sMsg1.length() + 5 + sMsg2.length()];
        int iIndex = 0;
        pu8Data[iIndex++] = 0x49;//'I'
        pu8Data[iIndex++] = 0x30;//'0'
        pu8Data[iIndex++] = 0x32;//'2'

        pu8Data[iIndex++] = 0x1C;
        pu8Data = insertByte(pu8Data, iIndex, sMsg1.getBytes());
        iIndex += sMsg1.length();
        pu8Data[iIndex++] = 0x1C;
        pu8Data = insertByte(pu8Data, iIndex, sMsg2.getBytes());

        sendDataLRC(pu8Data, 2);
        myLockCode = 31000;
        return returnResponseCode(false);
    }

    //******************************************************************************************************************
    public int I02() {
        // Sends the bare "I02" with no messages; the reply is parsed as a two-digit code.
        currentCommand = "I02";
        waitingForResponse = true;
        byte pu8Data[] = new byte[3];
        int iIndex = 0;
        pu8Data[iIndex++] = 0x49;//'I'
        pu8Data[iIndex++] = 0x30;//'0'
        pu8Data[iIndex++] = 0x32;//'2'

        sendDataLRC(pu8Data, 2);
        myLockCode = 31000;
        return returnResponseCode(false);
    }

    //******************************************************************************************************************
    public int displayMessage(String sMsg, boolean bClearScreen) {
        return Z2(sMsg, bClearScreen);
    }

    //******************************************************************************************************************
    public int Z2(String sMsg, boolean bClearScreen) {
        // Messages over 16 characters, or null, are not sent at all, yet 0 is returned either way.
        // With bClearScreen, byte 0x1A goes right after "Z2".
        currentCommand = "Z2";
        waitingForResponse = false;
        responseCode = 0;

        if (sMsg != null && sMsg.length() <= 16) {

            int iLength = sMsg.length() + 2;
            if (bClearScreen)
                iLength++;
            byte pu8Data[] = new byte[iLength];

            int iIndex = 0;
            pu8Data[iIndex++] = 'Z';
            pu8Data[iIndex++] = '2';
            if (bClearScreen)
                pu8Data[iIndex++] = 0x1A;//clear screen

            pu8Data = insertByte(pu8Data, iIndex, sMsg.getBytes());
            sendDataLRC(pu8Data, 2);
        }
        return 0;
    }

    //******************************************************************************************************************
    public int setIdlePrompt(String sPrompt) {
        return Z8(sPrompt);
    }

    //******************************************************************************************************************
    public int Z8(String sPrompt) {
        // A null or empty prompt becomes one space, so at least one character is sent; prompts
        // over 16 characters are not sent. The call always returns 0.
        currentCommand = "Z8";
        waitingForResponse = false;
        if (sPrompt == null)
            sPrompt = " ";
        if (sPrompt.length() == 0)
            sPrompt = " ";
        responseCode = 0;

        if (sPrompt != null && sPrompt.length() <= 16) {

            byte pu8Data[] = new byte[sPrompt.length() + 2];

            int iIndex = 0;
            pu8Data[iIndex++] = 'Z';
            pu8Data[iIndex++] = '8';

            pu8Data = insertByte(pu8Data, iIndex, sPrompt.getBytes());
            sendDataLRC(pu8Data, 2);
        }
        return 0;
    }

    //******************************************************************************************************************
    public int resetIdlePrompt() {
        return Z8();
    }

    //******************************************************************************************************************
    public int Z8() {
        // Sends "Z8" followed by a zero byte.
        currentCommand = "Z8";
        waitingForResponse = false;
        responseCode = 0;

        byte pu8Data[] = new byte[3];

        int iIndex = 0;
        pu8Data[iIndex++] = 'Z';
        pu8Data[iIndex++] = '8';
        pu8Data[iIndex++] = 0;

        sendDataLRC(pu8Data, 2);
        return 0;
    }

    //******************************************************************************************************************
    public int displayMessages(String sMsg, String sMsg2, boolean bClearScreen) {
        return Z3(sMsg, sMsg2, bClearScreen);
    }

    //******************************************************************************************************************
    public int Z3(String sMsg, String sMsg2, boolean bClearScreen) {

        // The digit after "Z3" is the line count, '1' or '2', the second line being added only
        // when non-empty. sMsg2 must not be null. A first line over 16 characters sends nothing,
        // and the call always returns 0.
        currentCommand = "Z3";
        waitingForResponse = false;
        responseCode = 0;

        //first line holds at most 16 characters
        if (sMsg != null && sMsg.length() <= 16) {

            char numMsg = '1';
            int iLength = sMsg.length() + 3;
            if (bClearScreen)
                iLength++;

            if (sMsg2.length() > 0) {
                iLength += (sMsg2.length() + 1);
                numMsg++;
            }

            byte pu8Data[] = new byte[iLength];

            int iIndex = 0;
            pu8Data[iIndex++] = 'Z';
            pu8Data[iIndex++] = '3';
            pu8Data[iIndex++] = (byte) numMsg;

            if (bClearScreen)
                pu8Data[iIndex++] = 0x1A;//clear screen

            pu8Data = insertByte(pu8Data, iIndex, sMsg.getBytes());
            iIndex += sMsg.length();

            if (sMsg2.length() > 0) {
                pu8Data[iIndex++] = 0x1C;//field separator
                pu8Data = insertByte(pu8Data, iIndex, sMsg2.getBytes());
                iIndex += sMsg2.length();
            }

            sendDataLRC(pu8Data, 2);
        }
        return 0;
    }

    //******************************************************************************************************************
    public int requestStringInput(int iEchoFlag, int iTimeout, int iMaxLen) {
        return Z50(iEchoFlag, iTimeout, iMaxLen);
    }

    //******************************************************************************************************************
    public int Z50(int iEchoFlag, int iTimeout, int iMaxLen) {

        // Any argument out of range sends nothing and returns -3 without waiting. Otherwise the
        // fields are fixed width: Z50(1, 30, 12) sends "Z50" "1" "030" "12". The typed text comes
        // back in sStringResponse.
        currentCommand = "Z50";
        waitingForResponse = true;
        boolean rc = true;

        if (iEchoFlag >= 0 && iEchoFlag <= 9 && iTimeout >= 0 && iTimeout <= 255 && iMaxLen >= 0 && iMaxLen <= 99) {
            rc = false;
            String sEchoFlag = String.valueOf(iEchoFlag);
            String sTimeout = String.format("%03d", iTimeout);
            String sMaxLen = String.format("%02d", iMaxLen);

            int iIndex = 0;
            byte pu8Data[] = new byte[sEchoFlag.length() + 3 + sTimeout.length() + sMaxLen.length()];
            pu8Data[iIndex++] = 'Z';
            pu8Data[iIndex++] = '5';
            pu8Data[iIndex++] = '0';

            pu8Data = insertByte(pu8Data, iIndex, sEchoFlag.getBytes());
            iIndex += sEchoFlag.length();
            pu8Data = insertByte(pu8Data, iIndex, sTimeout.getBytes());
            iIndex += sTimeout.length();
            pu8Data = insertByte(pu8Data, iIndex, sMaxLen.getBytes());
            iIndex += sMaxLen.length();

            sendDataLRC(pu8Data, 2);
        }

        myLockCode = 31000;
        return returnResponseCode(rc);
    }

    //******************************************************************************************************************
    public int acceptEncryptPIN(String sAccountNumber) {
        return Z60(sAccountNumber);
    }

    //******************************************************************************************************************
    public int Z60(String sAccountNumber) {
        // Only an account number of 8 to 19 characters is sent, as "Z60." followed by the number;
        // otherwise the call returns -3 without waiting.
        currentCommand = "Z60";
        waitingForResponse = true;
        boolean rc = true;

        if (sAccountNumber != null) {
            if (sAccountNumber.length() >= 8 && sAccountNumber.length() <= 19) {
                rc = false;
                byte pu8Data[] = new byte[4 + sAccountNumber.length()];
                pu8Data[0] = 0x5A;
                pu8Data[1] = 0x36;
                pu8Data[2] = 0x30;
                pu8Data[3] = 0x2E;

                pu8Data = insertByte(pu8Data, 4, sAccountNumber.getBytes());

                sendDataLRC(pu8Data, 2);
            }
        }
        myLockCode = 31000;
        return returnResponseCode(rc);
    }

    //******************************************************************************************************************
    public int acceptEncryptPINMessage(String sAccountNumber, int iMinPIN, int iMaxPIN, boolean bReqPIN, String sFirstMsg,
                                       String sSecondMsg, String sProcMsg) {
        return Z62(sAccountNumber, iMinPIN, iMaxPIN, bReqPIN, sFirstMsg, sSecondMsg, sProcMsg);
    }

	/**
	 * XPI command interface: builds the request messages for the terminal and
	 * sends them.
	 */

	/**
	 * Z62 PIN entry request.
	 * 
	 * @param sAccountNumber
	 *            The account number, 8 to 19 characters.
	 * @param iMinPIN
	 *            Minimum PIN length (limited to 8).
	 * @param iMaxPIN
	 *            Maximum PIN length (limited to 24).
	 * @param bReqPIN
	 *            Sent as 'N' when true and 'Y' when false.
	 * @param sFirstMsg
	 *            First message
	 * @param sSecondMsg
	 *            Second message
	 * @param sProcMsg
	 *            Processing message
	 * @return The response code.
	 */
	public int Z62(String sAccountNumber, int iMinPIN, int iMaxPIN,
			boolean bReqPIN, String sFirstMsg, String sSecondMsg,
			String sProcMsg) {
		currentCommand = "Z62";
		waitingForResponse = true;
		responseCode = Error_FrameworkTimeout;
		if (iMinPIN > 8)
			iMinPIN = 8;
		if (iMaxPIN > 24)
			iMaxPIN = 24;
		boolean rc = true;
		if (sAccountNumber != null && sAccountNumber.length() >= 8
				&& sAccountNumber.length() <= 19 && sFirstMsg != null
				&& sSecondMsg != null && sProcMsg != null) {
			rc = false;
			String sMinPIN = String.format("%02d", iMinPIN);
			String sMaxPIN = String.format("%02d", iMaxPIN);
			// Sized for: "Z62.", account, FS, 2-digit min, 2-digit max, flag, first message, FS,
			// second message, FS, processing message. The clamped lengths are zero-padded, so a
			// minimum of 4 goes out as "04".
			int iLen = sAccountNumber.length() + 4 + 1 + sMinPIN.length()
					+ sMaxPIN.length() + 1 + sFirstMsg.length() + 1
					+ sSecondMsg.length() + 1 + sProcMsg.length();
			byte[] pu8Data = new byte[iLen];
			int iIndex = 0;
			pu8Data[iIndex++] = 'Z';
			pu8Data[iIndex++] = '6';
			pu8Data[iIndex++] = '2';
			pu8Data[iIndex++] = '.';
			pu8Data = insertByte(pu8Data, iIndex, sAccountNumber.getBytes());
			iIndex += sAccountNumber.length();
			pu8Data[iIndex++] = 0x1c;
			pu8Data = insertByte(pu8Data, iIndex, sMinPIN.getBytes());
			iIndex += sMinPIN.length();
			pu8Data = insertByte(pu8Data, iIndex, sMaxPIN.getBytes());
			iIndex += sMaxPIN.length();
			pu8Data[iIndex++] = (byte) (bReqPIN ? 'N' : 'Y');
			pu8Data = insertByte(pu8Data, iIndex, sFirstMsg.getBytes());
			iIndex += sFirstMsg.length();
			pu8Data[iIndex++] = 0x1c;
			pu8Data = insertByte(pu8Data, iIndex, sSecondMsg.getBytes());
			iIndex += sSecondMsg.length();
			pu8Data[iIndex++] = 0x1c;
			pu8Data = insertByte(pu8Data, iIndex, sProcMsg.getBytes());
			sendDataLRC(pu8Data, 2);
		}
		myLockCode = 31000;
		return returnResponseCode(rc);
	}

	/**
	 * S00 Cancel Command.
	 * 
	 * This function is used to cancel or abort a currently running command.
	 * 
	 * @return Always 0.
	 */
	public int cancelCommand() {
		return S00();
	}

	/**
	 * S00 Cancel Command.
	 * 
	 * This function is used to cancel or abort a currently running command.
	 * 
	 * @return Always 0.
	 */
	public int S00() {
		currentCommand = "S00";
		waitingForResponse = false;
		byte[] pu8Data = new byte[3];
		responseCode = 0;
		pu8Data[0] = 'S';
		pu8Data[1] = '0';
		pu8Data[2] = '0';
		sendDataLRC(pu8Data, 2);
		// Return immediately, as there's no response from the Cancel command.
		return 0;
	}

	/**
	 * S07 Store Timers.
	 * 
	 * Note: No response is given to this function.
	 * 
	 * @param displayTime
	 *            The time that a message will be displayed for.
	 * @param pinTimeout
	 *            The timeout between keypresses when PIN entry is taking place.
	 * @param balaneTimeout
	 *            How long an acquired card balance will be displayed for.
	 * @return Always 0.
	 */
	public int storeTimers(int displayTime, int pinTimeout, int balaneTimeout) {
		return S07(displayTime, pinTimeout, balaneTimeout);
	}

	/**
	 * S07 Store Timers.
	 * 
	 * Note: No response is given to this function. Values above 99 are
	 * limited to 99; a value of 0 leaves its field empty.
	 * 
	 * @param displayTime
	 *            The time that a message will be displayed for.
	 * @param pinTimeout
	 *            The timeout between keypresses when PIN entry is taking place.
	 * @param balaneTimeout
	 *            How long an acquired card balance will be displayed for.
	 * @return Always 0.
	 */
	public int S07(int displayTime, int pinTimeout, int balaneTimeout) {
		// Any negative timer sends nothing. S07(5, 0, 120) sends "S07" "05", FS, FS, "99": 0
		// leaves its slot empty and 120 is capped to 99.
		currentCommand = "S07";
		waitingForResponse = false;
		responseCode = 0;
		if(displayTime >= 0 && pinTimeout >= 0 && balaneTimeout >= 0) {
			if(displayTime > 99) {
				displayTime = 99;
			}
			if(pinTimeout > 99) {
				pinTimeout = 99;
			}
			if(balaneTimeout > 99) {
				balaneTimeout = 99;
			}
			byte[] pu8Data = new byte[] { 'S', '0', '7' };
			if(displayTime > 0) {
				byte[] b = String.format("%02d", displayTime).getBytes();
				pu8Data=ByteArrayAppend(pu8Data, b);
			}
			pu8Data=ByteArrayAppend(pu8Data,0x1c);
			if(pinTimeout > 0) {
				byte[] b = String.format("%02d", pinTimeout).getBytes();
				pu8Data=ByteArrayAppend(pu8Data, b);
			}
			pu8Data=ByteArrayAppend(pu8Data,0x1c);
			if(balaneTimeout > 0) {
				byte[] b = String.format("%02d", balaneTimeout).getBytes();
				pu8Data=ByteArrayAppend(pu8Data, b);
			}
			sendDataLRC(pu8Data, 2);
		}
		return 0;
	}

	/**
	 * S11 Display Message and Wait.
	 * 
	 * @param sLine1
	 *            Line 1 message
	 * @param sLine2
	 *            Line 2 message
	 * @return A response code value.
	 */
	public int displayMessageAndWait(String sLine1, String sLine2) {
		return S11(sLine1, sLine2, null, null);
	}

	/**
	 * S11 Display Message and Wait.
	 * 
	 * @param sLine1
	 *            Line 1 message
	 * @param sLine2
	 *            Line 2 message
	 * @param sLine3
	 *            Line 3 message
	 * @param sLine4
	 *            Line 4 message
	 * @return A response code value.
	 */
	public int displayMessageAndWait(String sLine1, String sLine2,
			String sLine3, String sLine4) {
		return S11(sLine1, sLine2, sLine3, sLine4);
	}

	/**
	 * S11 Display Message and Wait.
	 * 
	 * @param sLine1
	 *            Line 1 message
	 * @param sLine2
	 *            Line 2 message
	 * @param sLine3
	 *            Line 3 message
	 * @param sLine4
	 *            Line 4 message
	 * @return A response code value.
	 */
	public int S11(String sLine1, String sLine2, String sLine3, String sLine4) {
		// Null lines become empty. Any line over 16 characters sends nothing and returns -3
		// without waiting. All three FS separators are always sent, so empty lines keep their
		// positions.
		currentCommand = "S11";
		waitingForResponse = true;
		if (sLine1 == null)
			sLine1 = "";
		if (sLine2 == null)
			sLine2 = "";
		if (sLine3 == null)
			sLine3 = "";
		if (sLine4 == null)
			sLine4 = "";
		boolean rc = true;
		if (sLine1.length() <= 16 && sLine2.length() <= 16
				&& sLine3.length() <= 16 && sLine4.length() <= 16) {
			rc = false;
			byte[] pu8Data = { 'S', '1', '1' };
			if (sLine1.length() > 0)
				pu8Data=ByteArrayAppend(pu8Data, sLine1.getBytes());
			pu8Data=ByteArrayAppend(pu8Data, 0x1c);
			if (sLine2.length() > 0)
				pu8Data=ByteArrayAppend(pu8Data, sLine2.getBytes());
			pu8Data=ByteArrayAppend(pu8Data, 0x1c);
			if (sLine3.length() > 0)
				pu8Data=ByteArrayAppend(pu8Data, sLine3.getBytes());
			pu8Data=ByteArrayAppend(pu8Data, 0x1c);
			if (sLine4.length() > 0)
				pu8Data=ByteArrayAppend(pu8Data, sLine4.getBytes());
			sendDataLRC(pu8Data, 2);
		}
		myLockCode = 31000;
		return returnResponseCode(rc);
	}

	/**
	 * S12 General Prompt.
	 * 
	 * @param sMsgID1
	 *            Message ID 1
	 * @param sMsgID2
	 *            Message ID 2
	 * @param iMinLen
	 *            Minimum length of the input
	 * @param iMaxLen
	 *            Maximum length of the input
	 * @param iLang
	 *            Language code
	 * @param bAllowSkip
	 *            Whether the entry may be skipped
	 * @param bSecure
	 *            Whether the entry is secure
	 * @return The response code.
	 */
	public int generalPrompt(String sMsgID1, String sMsgID2, int iMinLen,
			int iMaxLen, int iLang, boolean bAllowSkip, boolean bSecure) {
		return S12(sMsgID1, sMsgID2, iMinLen, iMaxLen, iLang, bAllowSkip,
				bSecure);
	}

	/**
	 * S12 General Prompt.
	 * 
	 * @param sMsgID1
	 *            Message ID 1
	 * @param sMsgID2
	 *            Message ID 2
	 * @param iMinLen
	 *            Minimum length of the input
	 * @param iMaxLen
	 *            Maximum length of the input
	 * @param iLang
	 *            Language code
	 * @param bAllowSkip
	 *            Whether the entry may be skipped
	 * @param bSecure
	 *            Whether the entry is secure
	 * @return The response code.
	 */
	public int S12(String sMsgID1, String sMsgID2, int iMinLen, int iMaxLen,
			int iLang, boolean bAllowSkip, boolean bSecure) {
		return _S12(sMsgID1, sMsgID2, iMinLen, iMaxLen, iLang, bAllowSkip,
				bSecure, false, false, false);
	}

	/**
	 * S12 General Prompt.
	 * 
	 * @param sMsgID1
	 *            Message ID 1
	 * @param sMsgID2
	 *            Message ID 2
	 * @param iMinLen
	 *            Minimum length of the input
	 * @param iMaxLen
	 *            Maximum length of the input
	 * @param iLang
	 *            Language code
	 * @param bAllowSkip
	 *            Whether the entry may be skipped
	 * @param bSecure
	 *            Whether the entry is secure
	 * @param bDisplayCanceledMessage
	 *            The display of a subsequent user canceled screen is required
	 * @param bRestoreDisplay
	 *            The display of subsequent other screen is required
	 * @return The response code.
	 */
	public int generalPrompt(String sMsgID1, String sMsgID2, int iMinLen,
			int iMaxLen, int iLang, boolean bAllowSkip, boolean bSecure,
			boolean bDisplayCanceledMessage, boolean bRestoreDisplay) {
		return S12(sMsgID1, sMsgID2, iMinLen, iMaxLen, iLang, bAllowSkip,
				bSecure, bDisplayCanceledMessage, bRestoreDisplay);
	}

	/**
	 * S12 General Prompt.
	 * 
	 * @param sMsgID1
	 *            Message ID 1
	 * @param sMsgID2
	 *            Message ID 2
	 * @param iMinLen
	 *            Minimum length of the input
	 * @param iMaxLen
	 *            Maximum length of the input
	 * @param iLang
	 *            Language code
	 * @param bAllowSkip
	 *            Whether the entry may be skipped
	 * @param bSecure
	 *            Whether the entry is secure
	 * @param bDisplayCanceledMessage
	 *            The display of a subsequent user canceled screen is required
	 * @param bRestoreDisplay
	 *            The display of subsequent other screen is required
	 * @return The response code.
	 */
	public int S12(String sMsgID1, String sMsgID2, int iMinLen, int iMaxLen,
			int iLang, boolean bAllowSkip, boolean bSecure,
			boolean bDisplayCanceledMessage, boolean bRestoreDisplay) {
		return _S12(sMsgID1, sMsgID2, iMinLen, iMaxLen, iLang, bAllowSkip,
				bSecure, bDisplayCanceledMessage, bRestoreDisplay, true);
	}

	/**
	 * Layout: "S12", language digit, message ids 1 and 2 with no separator, FS, min length, FS,
	 * max length, two FS, secure flag, FS, skip flag, and when bDispAndRestore, FS with the cancel
	 * flag and FS with the restore flag. The 4 extra bytes cover those two pairs. Null message ids
	 * send nothing and return -3.
	 */
	private int _S12(String sMsgID1, String sMsgID2, int iMinLen, int iMaxLen,
			int iLang, boolean bAllowSkip, boolean bSecure,
			boolean bDisplayCanceledMessage, boolean bRestoreDisplay,
			boolean bDispAndRestore) {
		currentCommand = "S12";
		waitingForResponse = true;
		int iIndex = 0;
		responseCode = Error_FrameworkTimeout;
		String sMinLen = String.valueOf(iMinLen);
		String sMaxLen = String.valueOf(iMaxLen);
		boolean rc = true;
		if (sMsgID1 != null && sMsgID2 != null) {
			int iLen = sMsgID1.length() + 4 + sMsgID2.length() + 1
					+ sMinLen.length() + 1 + sMaxLen.length() + 2 + 1 + 1 + 1;
			if (bDispAndRestore)
				iLen += 4;
			byte[] pu8Data = new byte[iLen];
			pu8Data[iIndex++] = 'S';
			pu8Data[iIndex++] = '1';
			pu8Data[iIndex++] = '2';
			// Adding 48 turns 0..9 into the ASCII digits '0'..'9'.
			pu8Data[iIndex++] = (byte) (iLang + 48);
			pu8Data = insertByte(pu8Data, iIndex, sMsgID1.getBytes());
			iIndex += sMsgID1.length();
			pu8Data = insertByte(pu8Data, iIndex, sMsgID2.getBytes());
			iIndex += sMsgID2.length();
			pu8Data[iIndex++] = 0x1c;
			pu8Data = insertByte(pu8Data, iIndex, sMinLen.getBytes());
			iIndex += sMinLen.length();
			pu8Data[iIndex++] = 0x1c;
			pu8Data = insertByte(pu8Data, iIndex, sMaxLen.getBytes());
			iIndex += sMaxLen.length();
			pu8Data[iIndex++] = 0x1c;
			pu8Data[iIndex++] = 0x1c;
			pu8Data[iIndex++] = (byte) (bSecure ? '1' : '0');
			pu8Data[iIndex++] = 0x1c;
			pu8Data[iIndex++] = (byte) (bAllowSkip ? '1' : '0');
			if (bDispAndRestore) {
				pu8Data[iIndex++] = 0x1c;
				pu8Data[iIndex++] = (byte) (bDisplayCanceledMessage ? '1' : '0');
				pu8Data[iIndex++] = 0x1c;
				pu8Data[iIndex++] = (byte) (bRestoreDisplay ? '1' : '0');
			}
			sendDataLRC(pu8Data, 2);
			rc = false;
		}
		myLockCode = 31000;
		return returnResponseCode(rc);
	}

	/**
	 * S13 Menu Selection.
	 * 
	 * @param sMsg1
	 *            Message 1
	 * @param sMsg2
	 *            Message 2
	 * @param sOption1
	 *            Option 1
	 * @param sOption2
	 *            Option 2
	 * @param sOption3
	 *            Option 3
	 * @param sOption4
	 *            Option 4
	 * @param iLang
	 *            The language to display the options in.
	 * @return The response code.
	 */
	public int menuChoiceSelection(String sMsg1, String sMsg2,
			String sOption1, String sOption2, String sOption3, String sOption4,
			int iLang) {
		return S13(sMsg1, sMsg2, sOption1, sOption2, sOption3, sOption4, iLang);
	}

	/**
	 * S13 Menu Selection.
	 * 
	 * @param sMsg1
	 *            Message 1
	 * @param sMsg2
	 *            Message 2
	 * @param sOption1
	 *            Option 1
	 * @param sOption2
	 *            Option 2
	 * @param sOption3
	 *            Option 3
	 * @param sOption4
	 *            Option 4
	 * @param iLang
	 *            The language to display the options in.
	 * @return The response code.
	 */
	public int S13(String sMsg1, String sMsg2, String sOption1,
			String sOption2, String sOption3, String sOption4, int iLang) {
		return _S13(sMsg1, sMsg2, sOption1, sOption2, sOption3, sOption4, iLang,
				true);
	}

	/**
	 * S13 Menu Choice Selection.
	 * 
	 * @param sMsg1
	 *            Message 1
	 * @param sMsg2
	 *            Message 2
	 * @param sOption1
	 *            Option 1
	 * @param sOption2
	 *            Option 2
	 * @param sOption3
	 *            Option 3
	 * @param sOption4
	 *            Option 4
	 * @return The response code.
	 */
	public int menuChoiceSelection(String sMsg1, String sMsg2,
			String sOption1, String sOption2, String sOption3, String sOption4) {
		return S13(sMsg1, sMsg2, sOption1, sOption2, sOption3, sOption4);
	}

	/**
	 * S13 Menu Selection.
	 * 
	 * @param sMsg1
	 *            Message 1
	 * @param sMsg2
	 *            Message 2
	 * @param sOption1
	 *            Option 1
	 * @param sOption2
	 *            Option 2
	 * @param sOption3
	 *            Option 3
	 * @param sOption4
	 *            Option 4
	 * @return The response code.
	 */
	public int S13(String sMsg1, String sMsg2, String sOption1,
			String sOption2, String sOption3, String sOption4) {
		return _S13(sMsg1, sMsg2, sOption1, sOption2, sOption3, sOption4, 0,
				false);
	}

	/**
	 * All six strings are required, or the call returns -3 without waiting. Layout: "S13", message
	 * 1, FS, message 2, then FS before each option, and with bUseLang a final FS and language
	 * digit (2 extra bytes). Only a 2-byte reply sets responseCode.
	 */
	private int _S13(String sMsg1, String sMsg2, String sOption1,
			String sOption2, String sOption3, String sOption4, int iLang,
			boolean bUseLang) {
		currentCommand = "S13";
		waitingForResponse = true;
		boolean rc = true;
		if (sMsg1 != null && sMsg2 != null && sOption1 != null
				&& sOption2 != null && sOption3 != null && sOption4 != null) {
			rc = false;
			int iLen = sMsg1.length() + 3;
			iLen += 1 + sMsg2.length();
			iLen += 1 + sOption1.length();
			iLen += 1 + sOption2.length();
			iLen += 1 + sOption3.length();
			iLen += 1 + sOption4.length();
			if (bUseLang)
				iLen += 2;
			byte[] pu8Data = new byte[iLen];
			int iIndex = 0;
			pu8Data[iIndex++] = 'S';
			pu8Data[iIndex++] = '1';
			pu8Data[iIndex++] = '3';
			pu8Data = insertByte(pu8Data, iIndex, sMsg1.getBytes());
			iIndex += sMsg1.length();
			pu8Data[iIndex++] = 0x1c;
			pu8Data = insertByte(pu8Data, iIndex, sMsg2.getBytes());
			iIndex += sMsg2.length();
			pu8Data[iIndex++] = 0x1c;
			pu8Data = insertByte(pu8Data, iIndex, sOption1.getBytes());
			iIndex += sOption1.length();
			pu8Data[iIndex++] = 0x1c;
			pu8Data = insertByte(pu8Data, iIndex, sOption2.getBytes());
			iIndex += sOption2.length();
			pu8Data[iIndex++] = 0x1c;
			pu8Data = insertByte(pu8Data, iIndex, sOption3.getBytes());
			iIndex += sOption3.length();
			pu8Data[iIndex++] = 0x1c;
			pu8Data = insertByte(pu8Data, iIndex, sOption4.getBytes());
			iIndex += sOption4.length();
			if (bUseLang) {
				pu8Data[iIndex++] = 0x1c;
				pu8Data[iIndex++] = (byte) (iLang + 48);
			}
			sendDataLRC(pu8Data, 2);
		}
		myLockCode = 31000;
		return returnResponseCode(rc);
	}

	/**
	 * S14 Display Messages Now.
	 * 
	 * @param sLine1
	 *            Line 1 message
	 * @param sLine2
	 *            Line 2 message
	 * @param sLine3
	 *            Line 3 message
	 * @param sLine4
	 *            Line 4 message
	 * @return Always 0.
	 */
	public int displayMessages(String sLine1, String sLine2, String sLine3,
			String sLine4) {
		return S14(sLine1, sLine2, sLine3, sLine4, 0);
	}

	/**
	 * S14 Display Messages Now.
	 * 
	 * @param sLine1
	 *            Line 1 message
	 * @param sLine2
	 *            Line 2 message
	 * @param sLine3
	 *            Line 3 message
	 * @param sLine4
	 *            Line 4 message
	 * @param iTimeout
	 *            The timeout for the display; not sent if 0 or less.
	 * @return Always 0.
	 */
	public int displayMessages(String sLine1, String sLine2, String sLine3,
			String sLine4, int iTimeout) {
		return S14(sLine1, sLine2, sLine3, sLine4, iTimeout);
	}

	/**
	 * S14 Display Messages Now. Lines longer than 16 characters are cut.
	 * 
	 * @param sLine1
	 *            Line 1 message
	 * @param sLine2
	 *            Line 2 message
	 * @param sLine3
	 *            Line 3 message
	 * @param sLine4
	 *            Line 4 message
	 * @param iTimeout
	 *            The timeout for the display; not sent if 0 or less.
	 * @return Always 0.
	 */
	public int S14(String sLine1, String sLine2, String sLine3, String sLine4,
			int iTimeout) {
		// Null lines become empty. The timeout field is appended only when positive, as FS plus
		// five digits: 30 gives "00030". No reply is expected and 0 is returned at once.
		currentCommand = "S14";
		waitingForResponse = false;
		responseCode = 0;
		if (sLine1 == null)
			sLine1 = "";
		if (sLine2 == null)
			sLine2 = "";
		if (sLine3 == null)
			sLine3 = "";
		if (sLine4 == null)
			sLine4 = "";
		if (sLine1.length() > 16)
			sLine1 = sLine1.substring(0, 16);
		if (sLine2.length() > 16)
			sLine2 = sLine2.substring(0, 16);
		if (sLine3.length() > 16)
			sLine3 = sLine3.substring(0, 16);
		if (sLine4.length() > 16)
			sLine4 = sLine4.substring(0, 16);
		byte[] pu8Data = { 'S', '1', '4' };
		if (sLine1.length() > 0)
			pu8Data=ByteArrayAppend(pu8Data, sLine1.getBytes());
		pu8Data=ByteArrayAppend(pu8Data, 0x1c);
		if (sLine2.length() > 0)
			pu8Data=ByteArrayAppend(pu8Data, sLine2.getBytes());
		pu8Data=ByteArrayAppend(pu8Data, 0x1c);
		if (sLine3.length() > 0)
			pu8Data=ByteArrayAppend(pu8Data, sLine3.getBytes());
		pu8Data=ByteArrayAppend(pu8Data, 0x1c);
		if (sLine4.length() > 0)
			pu8Data=ByteArrayAppend(pu8Data, sLine4.getBytes());
		if (iTimeout > 0) {
			byte[] b = String.format("%05d", iTimeout)
					.getBytes();
			pu8Data=ByteArrayAppend(pu8Data, 0x1c);
			pu8Data=ByteArrayAppend(pu8Data, b);
		}
		sendDataLRC(pu8Data, 2);
		return 0;
	}

	/**
	 * S16 Obtain Card Data.
	 * 
	 * @param iLang
	 *            The language code.
	 * @return The response code.
	 */
	public int obtainCardData(int iLang) {
		return S16(iLang,-1);
	}

	/**
	 * S16 Obtain Card Data.
	 * 
	 * @param iLang
	 *            The language code.
	 * @param bDisplay
	 *            Sent as display type 1 when true, 0 when false.
	 * @return The response code.
	 */
	public int obtainCardData(int iLang,boolean bDisplay) {
		return S16(iLang, bDisplay ? 1 : 0);
	}

	/**
	 * S16 Obtain Card Data.
	 * 
	 * @param iLang
	 *            The language code.
	 * @return The response code.
	 */
	public int S16(int iLang) {
		return S16(iLang, -1);
	}

	/**
	 * S16 Obtain Card Data.
	 * 
	 * @param iLang
	 *            The language code.
	 * @param iDispType
	 *            The display type; if iDispType < 0 the field is not sent.
	 * @return The response code.
	 */
	public int S16(int iLang, int iDispType) {
		// A negative iDispType sends the 4-byte "S16" plus language digit; otherwise FS (28) and
		// the display digit follow. obtainCardData(lang, true) therefore sends "S16", the language
		// digit, FS, '1'.
		currentCommand = "S16";
		waitingForResponse = true;
		byte[] pu8Data = new byte[iDispType < 0 ? 4 : 6];
		pu8Data[0] = 'S';
		pu8Data[1] = '1';
		pu8Data[2] = '6';
		pu8Data[3] = (byte) (iLang + 48);
		if (iDispType >= 0) {
			pu8Data[4] = 28;
			pu8Data[5] = (byte) (iDispType + 48);
		}
		sendDataLRC(pu8Data, 2);
		myLockCode = 31000;
		return returnResponseCode(false);
	}

	/**
	 * S20 Obtain Track 2 Data.
	 * 
	 * @param iTimeout
	 *            The timeout value, from 0 to 255.
	 * @param fAmount
	 *            The amount; sent without the decimal point, and only if
	 *            greater than 0.
	 * @return The response code.
	 */
	public int obtainTrack2Data(int iTimeout, float fAmount) {
		return S20(iTimeout, fAmount);
	}

	/**
	 * S20 Obtain Track 2 Data.
	 * 
	 * @param iTimeout
	 *            The timeout value, from 0 to 255.
	 * @param fAmount
	 *            The amount; sent without the decimal point, and only if
	 *            greater than 0.
	 * @return The response code.
	 */
	public int S20(int iTimeout, float fAmount) {
		// A timeout outside 0..255 sends nothing and returns -3. S20(30, 12.5f) sends "S20030",
		// FS, "1250": the amount is formatted with two decimals in the US locale and the point
		// removed.
		currentCommand = "S20";
		waitingForResponse = true;
		boolean rc = true;
		if (iTimeout >= 0 && iTimeout <= 255) {
			rc = false;
			byte[] pu8Data = { 'S', '2', '0' };
			byte[] b = String.format("%03d", iTimeout).getBytes();
			pu8Data=ByteArrayAppend(pu8Data, b);
			if(fAmount > 0) {
				pu8Data=ByteArrayAppend(pu8Data,0x1c);
				String s = String.format(Locale.US, "%.2f", fAmount).replace(".","");
				pu8Data=ByteArrayAppend(pu8Data, s.getBytes());
			}
			sendDataLRC(pu8Data, 2);
		}
		myLockCode = 31000;
		return returnResponseCode(rc);
	}

	/**
	 * S21 Data Entry Request.
	 * 
	 * @param dAmount
	 *            The amount.
	 * @param iLangCode
	 *            The language code.
	 * @param bTip
	 *            Tip flag.
	 * @param bCashBack
	 *            Cashback flag.
	 * @param dSurcharge
	 *            The surcharge amount.
	 * @return The response code.
	 */
	public int dataEntryRequest(double dAmount, int iLangCode, boolean bTip,
			boolean bCashBack, double dSurcharge) {
		return S21(dAmount, iLangCode, bTip, bCashBack, dSurcharge);
	}

	/**
	 * 
	 * @param bTip		true:tip ;false:no tip
	 * @param bCashBack	true:包含cashback ;false:
	 */
	public int S21(double dAmount, int iLangCode, boolean bTip, boolean bCashBack, double dSurcharge) {
		// set up response variables.
		currentCommand = "S21";
		// Negative amounts send nothing and return -3, though currentSurcharge is stored either
		// way. S21(10.0, 0, true, false, 1.5) sends "S210" "10.00", FS, '1' '0' '1', FS, "1.50":
		// the amounts keep their decimal point and the third flag is derived from the surcharge
		// being above zero.
		waitingForResponse = true;
		boolean bInputErr = true;
		currentSurcharge = dSurcharge;
		if (dAmount >= 0 && dSurcharge >= 0) {
			bInputErr = false;

			// build request
			byte[] pu8Data;
			String sAmount = convertToCurrency(dAmount);
			String sSurcharge = convertToCurrency(dSurcharge);
			pu8Data = new byte[4 + sAmount.length() + 5 + sSurcharge.length()];
			int i = 0;
			pu8Data[i++] = 'S';
			pu8Data[i++] = '2';
			pu8Data[i++] = '1';
			pu8Data[i++] = (byte) (iLangCode + '0');
			pu8Data = insertByte(pu8Data, i, sAmount.getBytes());
			i += sAmount.length();
			pu8Data[i++] = 0x1C;
			pu8Data[i++] = (byte) (bTip ? '1' : '0');
			pu8Data[i++] = (byte) (bCashBack ? '1' : '0');
			pu8Data[i++] = (byte) (dSurcharge > 0 ? '1' : '0');
			pu8Data[i++] = 0x1C;// field separator
			pu8Data = insertByte(pu8Data, i, sSurcharge.getBytes());
			i += sSurcharge.length();

			currentCommand = "S21";
			sendDataLRC(pu8Data, 2);
		}
		myLockCode = 31000;
		return returnResponseCode(bInputErr);

	}

	public int combinedPromptCommand(double dAmount, int iLangCode, int iSurchargeOptions, double dSurchargeAmount, 
			int sTransNam, String sPromptIndexArray, String sAcctNumber, String sTipOptions, String sCashbackOptions) {
		return S23(dAmount, iLangCode, iSurchargeOptions, dSurchargeAmount, sTransNam, sPromptIndexArray, sAcctNumber,
				sTipOptions, sCashbackOptions);
	}

	/**
	 * Negative amounts send nothing and return -3. All five string arguments must be non-null. The
	 * amounts lose their decimal point (12.34 becomes "1234"); language, transaction and surcharge
	 * option are sent as single digits, with FS between all fields.
	 */
	public int S23(double dAmount, int iLangCode, int iSurchargeOptions, double dSurchargeAmount, int sTransNam,
			String sPromptIndexArray, String sAcctNumber, String sTipOptions, String sCashbackOptions) {
		// set up response variables.
		currentCommand = "S23";
		waitingForResponse = true;
		boolean bInputErr = true;
		if (dAmount >= 0 && dSurchargeAmount >= 0) {
			bInputErr = false;

			// build request
			byte[] pu8Data;
			String sAmount = convertToCurrency(dAmount);
			String sSurcharge = convertToCurrency(dSurchargeAmount);
			sAmount = sAmount.replace(".", "");
			sSurcharge = sSurcharge.replace(".", "");
			pu8Data = new byte[7 + sPromptIndexArray.length() + 1 + sAmount.length() + 1 + sAcctNumber.length() + 1
					+ sTipOptions.length() + 1 + sSurcharge.length() + 1 + 1 + 1 + sCashbackOptions.length()];

			int i = 0;
			pu8Data[i++] = 'S';
			pu8Data[i++] = '2';
			pu8Data[i++] = '3';
			pu8Data[i++] = (byte) (iLangCode + '0');
			pu8Data[i++] = 0x1C;// field separator
			pu8Data[i++] = (byte) (sTransNam + '0');
			pu8Data[i++] = 0x1C;// field separator
			pu8Data = insertByte(pu8Data, i, sPromptIndexArray.getBytes());
			i += sPromptIndexArray.length();
			pu8Data[i++] = 0x1C;// field separator
			pu8Data = insertByte(pu8Data, i, sAmount.getBytes());
			i += sAmount.length();
			pu8Data[i++] = 0x1C;// field separator
			pu8Data = insertByte(pu8Data, i, sAcctNumber.getBytes());
			i += sAcctNumber.length();
			pu8Data[i++] = 0x1C;// field separator
			pu8Data = insertByte(pu8Data, i, sTipOptions.getBytes());
			i += sTipOptions.length();
			pu8Data[i++] = 0x1C;// field separator
			pu8Data = insertByte(pu8Data, i, sSurcharge.getBytes());
			i += sSurcharge.length();
			pu8Data[i++] = 0x1C;// field separator
			pu8Data[i++] = (byte) (iSurchargeOptions + '0');
			pu8Data[i++] = 0x1C;// field separator
			pu8Data = insertByte(pu8Data, i, sCashbackOptions.getBytes());
			i += sCashbackOptions.length();
			
			sendDataLRC(pu8Data, 2);
		}
		myLockCode = 31000;
		return returnResponseCode(bInputErr);
	}

	public int createMac(byte[] pu8MACData) {
		return S66(pu8MACData);
	}

	/**
	 * A null MAC input sends nothing and returns -3. Otherwise "S66" is followed by the raw bytes,
	 * and the reply fills macBlock from bytes 2-9 and serialNumber from character 10.
	 */
	public int S66(byte[] pu8MACData) {
		currentCommand = "S66";
		waitingForResponse = true;
		responseCode = Error_FrameworkTimeout;
		boolean bInputErr = true;
		if (pu8MACData != null) {
			bInputErr = false;

			// build request
			byte[] pu8Data;
			pu8Data = new byte[3 + pu8MACData.length];
			pu8Data[0] = 'S';
			pu8Data[1] = '6';
			pu8Data[2] = '6';
			pu8Data = insertByte(pu8Data, 3, pu8MACData);
			sendDataLRC(pu8Data, 2);
		}
		myLockCode = 3000;
		return returnResponseCode(bInputErr);

	}

	public int testPINPad() {
		return S68();
	}

	/**
	 * Sends the fixed "S680". An 18-byte reply yields a 16-byte pinBlock from bytes 2-17.
	 */
	public int S68() {
		currentCommand = "S68";
		waitingForResponse = true;
		byte[] pu8Data = new byte[]{'S', '6', '8', '0'};
		sendDataLRC(pu8Data, 2);
		myLockCode = 3000;
		return returnResponseCode(false);

	}

	public int doInteracRequest(int iTransID, int iLangCode, double dAmount, String sAccountNumber, byte[] pu8MACData) {
		return S70(iTransID, iLangCode, dAmount, sAccountNumber, pu8MACData);
	}

	public int S70(int iTransID, int iLangCode, double dAmount, String sAccountNumber, byte[] pu8MACData) {

		return _S70(iTransID, iLangCode, dAmount, sAccountNumber, pu8MACData, false, false);

	}

	public int doInteracRequest(int iTransID, int iLangCode, double dAmount, String sAccountNumber,
			byte[] pu8MACData, boolean bConfirmAmount) {
		return S70(iTransID, iLangCode, dAmount, sAccountNumber, pu8MACData, bConfirmAmount);

	}

	public int S70(int iTransID, int iLangCode, double dAmount, String sAccountNumber, byte[] pu8MACData,
			boolean bConfirmAmount) {

		return _S70(iTransID, iLangCode, dAmount, sAccountNumber, pu8MACData, bConfirmAmount, true);

	}

	/**
	 * Requires an amount from 0.01 to 999999.99, an account of 9 to 24 characters and MAC data;
	 * otherwise it returns -3 without sending. Language, transaction id and amount (with its
	 * point) run together with no separator; FS then precedes the account, the MAC data and, with
	 * bUseConfirmAmount, the confirm flag.
	 */
	private int _S70(int iTransID, int iLangCode, double dAmount, String sAccountNumber, byte[] pu8MACData,
			boolean bConfirmAmount, boolean bUseConfirmAmount) {
		currentCommand = "S70";
		waitingForResponse = true;
		boolean bInputErr = true;
		if (sAccountNumber != null && pu8MACData != null && dAmount >= .01 && dAmount <= 999999.99
				&& sAccountNumber.length() > 8 && sAccountNumber.length() < 25) {
			bInputErr = false;
			// build request
			byte[] pu8Data;
			String sTransID = String.valueOf(iTransID);
			String sLangCode = String.valueOf(iLangCode);
			String sAmount = convertToCurrency(dAmount);
			int iLength = 3 + sLangCode.length() + sTransID.length() + sAmount.length() + 1 + sAccountNumber
					.length() + 1 + pu8MACData.length;
			if (bUseConfirmAmount) {
				iLength += 2;
			}
			pu8Data = new byte[iLength];
			int i = 0;
			pu8Data[i++] = 'S';
			pu8Data[i++] = '7';
			pu8Data[i++] = '0';
			pu8Data = insertByte(pu8Data, i, sLangCode.getBytes());
			i += sLangCode.length();
			pu8Data = insertByte(pu8Data, i, sTransID.getBytes());
			i += sTransID.length();
			pu8Data = insertByte(pu8Data, i, sAmount.getBytes());
			i += sAmount.length();
			pu8Data[i++] = 0x1C;// field separator
			pu8Data = insertByte(pu8Data, i, sAccountNumber.getBytes());
			i += sAccountNumber.length();
			pu8Data[i++] = 0x1C;
			pu8Data = insertByte(pu8Data, i, pu8MACData);
			i += pu8MACData.length;
			if (bUseConfirmAmount) {
				pu8Data[i++] = 0x1C;
				pu8Data[i++] = (byte) (bConfirmAmount ? '1' : '0');
			}

			sendDataLRC(pu8Data, 2);
		}

		myLockCode = 3000;
		return returnResponseCode(bInputErr);

	}

	public int validateMacResponse(byte[] pu8MACBlock, int iLangCode, byte[] pu8TPKKey, byte[] pu8TAKKey, String sMsg1,
			String sMsg2, byte[] pu8MACData) {
		return S71(pu8MACBlock, iLangCode, pu8TPKKey, pu8TAKKey, sMsg1, sMsg2, pu8MACData);
	}

	/**
	 * Tagged "00", so the reply is parsed as a bare two-digit code. The MAC block must be exactly
	 * 8 bytes and each message at most 16 characters. Layout: "S71", language, MAC block, three
	 * FS, TPK key, FS, TAK key, FS, message 1, FS, message 2, FS, MAC data; the seven separators
	 * match the seven 1s in iLength.
	 */
	public int S71(byte[] pu8MACBlock, int iLangCode, byte[] pu8TPKKey, byte[] pu8TAKKey, String sMsg1, String sMsg2,
			byte[] pu8MACData) {
		currentCommand = "00";

		waitingForResponse = true;
		responseCode = Error_FrameworkTimeout;
		boolean bInputErr = true;
		if (pu8MACBlock != null && pu8MACBlock.length == 8 && pu8TPKKey != null && pu8TAKKey != null && sMsg1 != null
				&& sMsg1.length() <= 16 && sMsg2 != null && sMsg2.length() <= 16 && pu8MACData != null) {
			bInputErr = false;

			// build request
			byte[] pu8Data;
			String sLangCode = String.valueOf(iLangCode);
			int iLength = 3 + pu8MACBlock.length + 1 + 1 + 1 + sLangCode.length() + pu8TPKKey.length + 1
					+ pu8TAKKey.length + 1 + sMsg1.length() + 1 + sMsg2.length() + 1 + pu8MACData.length;
			pu8Data = new byte[iLength];
			int i = 0;
			pu8Data[i++] = 'S';
			pu8Data[i++] = '7';
			pu8Data[i++] = '1';
			pu8Data = insertByte(pu8Data, i, sLangCode.getBytes());
			i += sLangCode.length();
			pu8Data = insertByte(pu8Data, i, pu8MACBlock);
			i += pu8MACBlock.length;

			pu8Data[i++] = 0x1C;// field separator
			pu8Data[i++] = 0x1C;// field separator

			pu8Data[i++] = 0x1C;// field separator
			pu8Data = insertByte(pu8Data, i, pu8TPKKey);
			i += pu8TPKKey.length;

			pu8Data[i++] = 0x1C;// field separator
			pu8Data = insertByte(pu8Data, i, pu8TAKKey);
			i += pu8TAKKey.length;

			pu8Data[i++] = 0x1C;// field separator
			pu8Data = insertByte(pu8Data, i, sMsg1.getBytes());
			i += sMsg1.length();

			pu8Data[i++] = 0x1C;// field separator
			pu8Data = insertByte(pu8Data, i, sMsg2.getBytes());
			i += sMsg2.length();

			pu8Data[i++] = 0x1C;// field separator
			pu8Data = insertByte(pu8Data, i, pu8MACData);
			i += pu8MACData.length;

			sendDataLRC(pu8Data, 2);
		}

		myLockCode = 3000;
		return returnResponseCode(bInputErr);
	}

	public int validateMacResponseFields(byte[] pu8MACBlock, int iLangCode, String sMsg1, String sMsg2,
			byte[] pu8MACData, byte[] pu8Identity1, byte[] pu8Data1, byte[] pu8IdentityK, byte[] pu8DataK) {
		return S71Fields(pu8MACBlock, iLangCode, sMsg1, sMsg2, pu8MACData, pu8Identity1, pu8Data1, pu8IdentityK,
				pu8DataK);
	}

	/**
	 * Same tag "00" and the same checks as S71, but without keys: "S71", language, MAC block, FS,
	 * message 1, FS, message 2, FS, MAC data, FS, identity 1 with data 1, FS, identity K with data
	 * K.
	 */
	public int S71Fields(byte[] pu8MACBlock, int iLangCode, String sMsg1, String sMsg2, byte[] pu8MACData,
			byte[] pu8Identity1, byte[] pu8Data1, byte[] pu8IdentityK, byte[] pu8DataK) {
		currentCommand = "00";
		waitingForResponse = true;

		boolean bInputErr = true;
		if (pu8MACBlock != null && pu8MACBlock.length == 8 && sMsg1 != null && sMsg1.length() <= 16 && sMsg2 != null
				&& sMsg2.length() <= 16 && pu8MACData != null && pu8Identity1 != null && pu8Data1 != null
				&& pu8IdentityK != null && pu8DataK != null) {
			bInputErr = false;

			// build request
			byte[] pu8Data;
			String sLangCode = String.valueOf(iLangCode);
			int iLength = 3 + sLangCode.length() + pu8MACBlock.length + 1 + sMsg1.length() + 1 + sMsg2.length() + 1
					+ pu8MACData.length + 1 + pu8Identity1.length + pu8Data1.length + 1 + pu8IdentityK.length
					+ pu8DataK.length;
			pu8Data = new byte[iLength];
			int i = 0;
			pu8Data[i++] = 'S';
			pu8Data[i++] = '7';
			pu8Data[i++] = '1';
			pu8Data = insertByte(pu8Data, i, sLangCode.getBytes());
			i += sLangCode.length();
			pu8Data = insertByte(pu8Data, i, pu8MACBlock);
			i += pu8MACBlock.length;

			pu8Data[i++] = 0x1C;// field separator

			pu8Data = insertByte(pu8Data, i, sMsg1.getBytes());
			i += sMsg1.length();

			pu8Data[i++] = 0x1C;// field separator
			pu8Data = insertByte(pu8Data, i, sMsg2.getBytes());
			i += sMsg2.length();

			pu8Data[i++] = 0x1C;// field separator
			pu8Data = insertByte(pu8Data, i, pu8MACData);
			i += pu8MACData.length;

			pu8Data[i++] = 0x1C;// field separator
			pu8Data = insertByte(pu8Data, i, pu8Identity1);
			i += pu8Identity1.length;
			pu8Data = insertByte(pu8Data, i, pu8Data1);
			i += pu8Data1.length;

			pu8Data[i++] = 0x1C;// field separator
			pu8Data = insertByte(pu8Data, i, pu8IdentityK);
			i += pu8IdentityK.length;
			pu8Data = insertByte(pu8Data, i, pu8DataK);
			i += pu8DataK.length;

			sendDataLRC(pu8Data, 2);
		}

		myLockCode = 3000;
		return returnResponseCode(bInputErr);
	}

	public int createCAPK(String sRID, int iPKIndex, byte[] pu8Modulus, byte[] pu8Exponent, byte[] pu8Checksum,
			Date expiryDate) {
		return D11(sRID, iPKIndex, pu8Modulus, pu8Exponent, pu8Checksum, expiryDate);
	}


	/**
	 * The checksum must be exactly 20 bytes. Each variable field is preceded by its length as
	 * three ASCII digits: index 239 gives "003" then "239". The buffer is those fields plus 44
	 * fixed bytes (3 code, 2 length, four 3-digit counts, 20 checksum, FS, 6 date). The reply code
	 * and the rest of the reply, stored in sCAPKFile, are parsed under "D11".
	 */
	public int D11(String sRID,
		       int iPKIndex,
		       byte[] pu8Modulus,
		       byte[] pu8Exponent,
		       byte[] pu8Checksum,
		       Date expiryDate)
	{
		currentCommand = "D11";
		waitingForResponse = true;
		boolean rc = true;

		if(sRID != null && pu8Modulus != null && pu8Exponent != null && pu8Checksum != null && pu8Checksum.length == 20 && expiryDate != null)
		{
			rc = false;

			String sPKIndex = String.valueOf(iPKIndex);	//ex: 239 -> "239"

			byte[] pu8Data = new byte[sRID.length() + 8 + 3 + sPKIndex.length()/*iPKIndex*/ + 3 + pu8Modulus.length + 3 + pu8Exponent.length +
							 20 + 1 + 6];
			// Everything after the 5-byte header, as a big-endian 16-bit length.
			short u16MsgLength = (short)(pu8Data.length - 5);

			int iIndex = 0;
			pu8Data[iIndex++] = 'D';
			pu8Data[iIndex++] = '1';
			pu8Data[iIndex++] = '1';
			pu8Data[iIndex++] = (byte)(u16MsgLength >> 8);
			pu8Data[iIndex++] = (byte)(u16MsgLength);

			pu8Data = insertByte(pu8Data, iIndex, String.format("%03d", sRID.length()).getBytes());
			iIndex += 3;

			pu8Data = insertByte(pu8Data, iIndex, sRID.getBytes());
			iIndex += sRID.length();

			pu8Data = insertByte(pu8Data, iIndex, String.format("%03d", sPKIndex.length()).getBytes());
			iIndex += 3;

			pu8Data = insertByte(pu8Data, iIndex, sPKIndex.getBytes());
			iIndex += sPKIndex.length();

			pu8Data = insertByte(pu8Data, iIndex, String.format("%03d", pu8Modulus.length).getBytes());
			iIndex += 3;

			pu8Data = insertByte(pu8Data, iIndex, pu8Modulus);
			iIndex += pu8Modulus.length;

			pu8Data = insertByte(pu8Data, iIndex, String.format("%03d", pu8Exponent.length).getBytes());
			iIndex += 3;

			pu8Data = insertByte(pu8Data, iIndex, pu8Exponent);
			iIndex += pu8Exponent.length;

			pu8Data = insertByte(pu8Data, iIndex, pu8Checksum);	//pu8Checksum.length must be 20
			iIndex += pu8Checksum.length;

			pu8Data[iIndex++] = 28;

			// Date.getDate is the day of the month, getMonth counts from 0 (hence + 1), and
			// getYear counts years since 1900, so % 100 leaves two digits (125 gives "25").
			pu8Data = insertByte(pu8Data, iIndex, String.format("%02d", expiryDate.getDate()).getBytes());
			iIndex += 2;

			pu8Data = insertByte(pu8Data, iIndex, String.format("%02d", expiryDate.getMonth() + 1).getBytes());
			iIndex += 2;

			pu8Data = insertByte(pu8Data, iIndex, String.format("%02d", expiryDate.getYear()%100).getBytes());
			iIndex += 2;

			sendDataLRC(pu8Data, 2);
		}

		myLockCode = 3000;
		return returnResponseCode(rc);
	}

	public int clearCAPK()
	{
		return D12();
	}
	
	/**
	 * Sends the fixed "D1200"; tagged "00", so only the reply code is read.
	 */
	public int D12()
	{
		currentCommand = "00";
		waitingForResponse = true;

		byte[] pu8Data = {
				'D', '1', '2',	//Cmd Code
				'0', '0'
		};

		sendDataLRC(pu8Data, 2);

		myLockCode = 3000;
		return returnResponseCode(false);
	}

	public int updateAIDRecord(int iRecNo,
				   int iAIDNo,
				   boolean bPartialNameMatch,
				   byte[] pu8SupportedAID,
				   byte[] pu8TermAVN,
				   byte[] pu8Term2ndAVN,
				   String sRecommendedAIDName)
	{
		return D13(iRecNo, iAIDNo, bPartialNameMatch, pu8SupportedAID, pu8TermAVN, pu8Term2ndAVN, sRecommendedAIDName);
	}
	
	/**
	 * A fixed 71-byte record: code, 2-digit record and AID numbers, a 32-byte AID slot from offset
	 * 7, the flag at 39 (1 for partial match, 2 otherwise), three zero bytes at 40-42, two 6-byte
	 * version slots at 43 and 49, and a 16-byte name slot at 55. Shorter values leave zero bytes
	 * in their slots.
	 */
	public int D13(int iRecNo,
		       int iAIDNo,
		       boolean bPartialNameMatch,
		       byte[] pu8SupportedAID,
		       byte[] pu8TermAVN,
		       byte[] pu8Term2ndAVN,
		       String sRecommendedAIDName)
	{
		currentCommand = "00";
		waitingForResponse = true;
		boolean rc = true;

		if(pu8SupportedAID != null && pu8SupportedAID.length <= 32 && 
			pu8TermAVN != null && pu8TermAVN.length <= 6 && 
			pu8Term2ndAVN != null && pu8Term2ndAVN.length <= 6 &&
			sRecommendedAIDName != null && sRecommendedAIDName.length() <= 16)
		{
			rc = false;

			byte[] pu8Data = new byte[3+2+2+32+1+3+6+6+16];

			int iIndex = 0;
			pu8Data[iIndex++] = 'D';	//Cmd Code
			pu8Data[iIndex++] = '1';
			pu8Data[iIndex++] = '3';

			//Record No
			pu8Data = insertByte(pu8Data, iIndex, String.format("%02d", iRecNo).getBytes());
			iIndex += 2;

			//AID No
			pu8Data = insertByte(pu8Data, iIndex, String.format("%02d", iAIDNo).getBytes());
			iIndex += 2;

			pu8Data = insertByte(pu8Data, iIndex, pu8SupportedAID);	//fixed 32-byte field
			iIndex += 32;

			pu8Data[iIndex++] = (byte)(bPartialNameMatch ? 0x01 : 0x02);

			iIndex += 3;	//3 bytes skipped

			pu8Data = insertByte(pu8Data, iIndex, pu8TermAVN);	//fixed 6-byte field
			iIndex += 6;
			pu8Data = insertByte(pu8Data, iIndex, pu8Term2ndAVN);	//fixed 6-byte field
			iIndex += 6;

			pu8Data = insertByte(pu8Data, iIndex, sRecommendedAIDName.getBytes());
			iIndex += sRecommendedAIDName.length();

			sendDataLRC(pu8Data, 2);
		}

		myLockCode = 3000;
		return returnResponseCode(rc);
	}

	public int updateEMVConfigRecord(int iRecNo, VFIEMVConfiguration config)
	{
		return D14(iRecNo, config);
	}
	
	/**
	 * Every string field of config must be non-null or nothing is sent. The 407-byte buffer is
	 * filled exactly: 5 header bytes, a 2-digit record, four 0xFF bytes, big-endian shorts (2
	 * bytes) and ints (4 bytes), then string fields cut to fixed widths. A shorter string leaves
	 * zero bytes up to its width.
	 */
	public int D14(int iRecNo, VFIEMVConfiguration config)
	{
		currentCommand = "00";
		waitingForResponse = true;
		boolean rc = true;

		if( config != null && config.tacDefault != null && config.tacDenial != null && config.tacOnline != null &&
			config.defaultTDOL != null && config.defaultDDOL != null && config.countryCode != null &&
			config.currencyCode != null && config.terminalCapacity != null && config.additionalCapacity != null &&
			config.terminalType != null && config.merchantCategoryCode != null && config.terminalCategoryCode != null &&
			config.terminalID != null && config.merchantID != null && config.acquireID != null && config.capkIndex != null &&
			config.pinBypassFlag != null && config.pinTimeout != null && config.pinFormat != null && config.pinScriptNumber != null &&
			config.pinMacroNumber != null && config.pinDevriKey != null && config.pinDevriMacro != null &&
		config.cardStatusDisplay != null)
		{
			rc = false;

			byte[] pu8Data = new byte[522 - 115];

			int iIndex = 0;
			pu8Data[iIndex++] = 'D';	//Cmd Code
			pu8Data[iIndex++] = '1';
			pu8Data[iIndex++] = '4';

			// 0x0192 is 402, the buffer length of 407 less the 5-byte header.
			pu8Data[iIndex++] = 0x01;	//Cmd Msg Length: 0x0192 = 402
			pu8Data[iIndex++] = (byte)0x92;

			//the record number is written after the length, at offset 5
			pu8Data = insertByte(pu8Data, iIndex, String.format("%02d", iRecNo).getBytes());
			iIndex += 2;

			pu8Data[iIndex++] = (byte)0xFF;
			pu8Data[iIndex++] = (byte)0xFF;
			pu8Data[iIndex++] = (byte)0xFF;
			pu8Data[iIndex++] = (byte)0xFF;
			pu8Data[iIndex++] = (byte)(config.trmDataPresent >> 8);
			pu8Data[iIndex++] = (byte)(config.trmDataPresent);
			pu8Data[iIndex++] = (byte)(config.targetRSPercent >> 8);
			pu8Data[iIndex++] = (byte)(config.targetRSPercent);
			pu8Data[iIndex++] = (byte)(config.floorLimit >> 24);
			pu8Data[iIndex++] = (byte)(config.floorLimit >> 16);
			pu8Data[iIndex++] = (byte)(config.floorLimit >> 8);
			pu8Data[iIndex++] = (byte)(config.floorLimit);
			pu8Data[iIndex++] = (byte)(config.rsThreshold >> 24);
			pu8Data[iIndex++] = (byte)(config.rsThreshold >> 16);
			pu8Data[iIndex++] = (byte)(config.rsThreshold >> 8);
			pu8Data[iIndex++] = (byte)(config.rsThreshold);
			pu8Data[iIndex++] = (byte)(config.maxTargetRSPercent >> 8);
			pu8Data[iIndex++] = (byte)(config.maxTargetRSPercent);
			pu8Data[iIndex++] = (byte)(config.merchantForceOnlineFlag >> 8);
			pu8Data[iIndex++] = (byte)(config.merchantForceOnlineFlag);
			pu8Data[iIndex++] = (byte)(config.blackListCardSupportFlag >> 8);
			pu8Data[iIndex++] = (byte)(config.blackListCardSupportFlag);
			pu8Data[iIndex++] = (byte)(config.fallbackAllowedFlag >> 8);
			pu8Data[iIndex++] = (byte)(config.fallbackAllowedFlag);

			String sSub = config.tacDefault.length() > 12 ? config.tacDefault.substring(0, 12) : config.tacDefault;
			pu8Data = insertByte(pu8Data, iIndex, sSub.getBytes());
			iIndex += 12;

			sSub = config.tacDenial.length() > 12 ? config.tacDenial.substring(0, 12) : config.tacDenial;
			pu8Data = insertByte(pu8Data, iIndex, sSub.getBytes());
			iIndex += 12;

			sSub = config.tacOnline.length() > 12 ? config.tacOnline.substring(0, 12) : config.tacOnline;
			pu8Data = insertByte(pu8Data, iIndex, sSub.getBytes());
			iIndex += 12;

			sSub = config.defaultTDOL.length() > 66 ? config.defaultTDOL.substring(0, 66) : config.defaultTDOL;
			pu8Data = insertByte(pu8Data, iIndex, sSub.getBytes());
			iIndex += 66;

			sSub = config.defaultDDOL.length() > 66 ? config.defaultDDOL.substring(0, 66) : config.defaultDDOL;
			pu8Data = insertByte(pu8Data, iIndex, sSub.getBytes());
			iIndex += 66;

			pu8Data[iIndex++] = (byte)(config.nextRecord >> 8);
			pu8Data[iIndex++] = (byte)(config.nextRecord);
			pu8Data[iIndex++] = (byte)(config.autoSelectApplication >> 8);
			pu8Data[iIndex++] = (byte)(config.autoSelectApplication);

			// These four bytes stay zero.
			iIndex += 4;	//4 bytes skipped

			sSub = config.countryCode.length() > 6 ? config.countryCode.substring(0, 6) : config.countryCode;
			pu8Data = insertByte(pu8Data, iIndex, sSub.getBytes());
			iIndex += 6;

			sSub = config.currencyCode.length() > 6 ? config.currencyCode.substring(0, 6) : config.currencyCode;
			pu8Data = insertByte(pu8Data, iIndex, sSub.getBytes());
			iIndex += 6;

			sSub = config.terminalCapacity.length() > 8 ? config.terminalCapacity.substring(0, 8) : config.terminalCapacity;
			pu8Data = insertByte(pu8Data, iIndex, sSub.getBytes());
			iIndex += 8;

			sSub = config.additionalCapacity.length() > 12 ? config.additionalCapacity.substring(0, 12) : config.additionalCapacity;
			pu8Data = insertByte(pu8Data, iIndex, sSub.getBytes());
			iIndex += 12;

			sSub = config.terminalType.length() > 4 ? config.terminalType.substring(0, 4) : config.terminalType;
			pu8Data = insertByte(pu8Data, iIndex, sSub.getBytes());
			iIndex += 4;

			sSub = config.merchantCategoryCode.length() > 6 ? config.merchantCategoryCode.substring(0, 6) : config.merchantCategoryCode;
			pu8Data = insertByte(pu8Data, iIndex, sSub.getBytes());
			iIndex += 6;

			sSub = config.terminalCategoryCode.length() > 4 ? config.terminalCategoryCode.substring(0, 4) : config.terminalCategoryCode;
			pu8Data = insertByte(pu8Data, iIndex, sSub.getBytes());
			iIndex += 4;

			sSub = config.terminalID.length() > 9 ? config.terminalID.substring(0, 9) : config.terminalID;
			pu8Data = insertByte(pu8Data, iIndex, sSub.getBytes());
			iIndex += 9;

			sSub = config.merchantID.length() > 16 ? config.merchantID.substring(0, 16) : config.merchantID;
			pu8Data = insertByte(pu8Data, iIndex, sSub.getBytes());
			iIndex += 16;

			sSub = config.acquireID.length() > 14 ? config.acquireID.substring(0, 14) : config.acquireID;
			pu8Data = insertByte(pu8Data, iIndex, sSub.getBytes());
			iIndex += 14;

			sSub = config.capkIndex.length() > 3 ? config.capkIndex.substring(0, 3) : config.capkIndex;
			pu8Data = insertByte(pu8Data, iIndex, sSub.getBytes());
			iIndex += 3;

			sSub = config.pinBypassFlag.length() > 2 ? config.pinBypassFlag.substring(0, 2) : config.pinBypassFlag;
			pu8Data = insertByte(pu8Data, iIndex, sSub.getBytes());
			iIndex += 2;

			sSub = config.pinTimeout.length() > 4 ? config.pinTimeout.substring(0, 4) : config.pinTimeout;
			pu8Data = insertByte(pu8Data, iIndex, sSub.getBytes());
			iIndex += 4;

			sSub = config.pinFormat.length() > 2 ? config.pinFormat.substring(0, 2) : config.pinFormat;
			pu8Data = insertByte(pu8Data, iIndex, sSub.getBytes());
			iIndex += 2;

			sSub = config.pinScriptNumber.length() > 2 ? config.pinScriptNumber.substring(0, 2) : config.pinScriptNumber;
			pu8Data = insertByte(pu8Data, iIndex, sSub.getBytes());
			iIndex += 2;

			sSub = config.pinMacroNumber.length() > 3 ? config.pinMacroNumber.substring(0, 3) : config.pinMacroNumber;
			pu8Data = insertByte(pu8Data, iIndex, sSub.getBytes());
			iIndex += 3;

			sSub = config.pinDevriKey.length() > 2 ? config.pinDevriKey.substring(0, 2) : config.pinDevriKey;
			pu8Data = insertByte(pu8Data, iIndex, sSub.getBytes());
			iIndex += 2;

			sSub = config.pinDevriMacro.length() > 3 ? config.pinDevriMacro.substring(0, 3) : config.pinDevriMacro;
			pu8Data = insertByte(pu8Data, iIndex, sSub.getBytes());
			iIndex += 3;

			sSub = config.cardStatusDisplay.length() > 2 ? config.cardStatusDisplay.substring(0, 2) : config.cardStatusDisplay;
			pu8Data = insertByte(pu8Data, iIndex, sSub.getBytes());
			iIndex += 2;

			//Misc setting
			pu8Data[iIndex++] = (byte)(config.termCurExp >> 8);
			pu8Data[iIndex++] = (byte)(config.termCurExp);
			pu8Data[iIndex++] = (byte)(config.issAcqFlag >> 8);
			pu8Data[iIndex++] = (byte)(config.issAcqFlag);
			pu8Data[iIndex++] = (byte)(config.noDisplaySupportFlag >> 8);
			pu8Data[iIndex++] = (byte)(config.noDisplaySupportFlag);
			pu8Data[iIndex++] = (byte)(config.modifyCandidateListFlag >> 8);
			pu8Data[iIndex++] = (byte)(config.modifyCandidateListFlag);

			sSub = config.rfu1String.length() > 26 ? config.rfu1String.substring(0, 26) : config.rfu1String;
			pu8Data = insertByte(pu8Data, iIndex, sSub.getBytes());
			iIndex += 26;

			sSub = config.rfu2String.length() > 26 ? config.rfu2String.substring(0, 26) : config.rfu2String;
			pu8Data = insertByte(pu8Data, iIndex, sSub.getBytes());
			iIndex += 26;

			sSub = config.rfu3String.length() > 26 ? config.rfu3String.substring(0, 26) : config.rfu3String;
			pu8Data = insertByte(pu8Data, iIndex, sSub.getBytes());
			iIndex += 26;

			pu8Data[iIndex++] = (byte)(config.rfu1 >> 8);
			pu8Data[iIndex++] = (byte)(config.rfu1);
			pu8Data[iIndex++] = (byte)(config.rfu2 >> 8);
			pu8Data[iIndex++] = (byte)(config.rfu2);
			pu8Data[iIndex++] = (byte)(config.rfu3 >> 8);
			pu8Data[iIndex++] = (byte)(config.rfu3);

			sendDataLRC(pu8Data, 2);
		}

		myLockCode = 3000;
		return returnResponseCode(rc);
	}

	public int updateSchemeRecord(int iRecNo,
				      int iNumTrans,
				      String sSchemeLabel,
				      String sRegID,
				      String sCSNList,
				      int iEMVTableRecord,
				      String sCSNFile)
	{
		return D15(iRecNo, iNumTrans, sSchemeLabel, sRegID, sCSNList, iEMVTableRecord, sCSNFile);
	}

	
	/**
	 * A fixed 125-byte record with length 120: 2-digit record at 5, trans count as 4 big-endian
	 * bytes at 7-10, label 11-46, registration id 47-57, CSN list 58-89, EMV table record 90-93,
	 * CSN file 94-124. Each length check equals its slot width, and unused slot bytes stay zero.
	 */
	public int D15(int iRecNo, int iNumTrans,String sSchemeLabel,String sRegID,String sCSNList,int iEMVTableRecord,String sCSNFile)
	{
		currentCommand = "00";
		boolean rc = true;
		waitingForResponse = true;

		if (sSchemeLabel != null && sSchemeLabel.length()<=36 && 
				sRegID != null && sRegID.length()<=11 && 
				sCSNList != null && sCSNList.length()<=32 &&
						sCSNFile != null && sCSNFile.length() <= 31)
		{
			rc = false;

			byte pu8Data[] = new byte[125];

			pu8Data[0] = 'D';
			pu8Data[1] = '1';
			pu8Data[2] = '5';
			pu8Data[3] = 0;
			pu8Data[4] = 120;

			//Index Number
			pu8Data = insertByte(pu8Data,5,String.format("%02d", iRecNo).getBytes());

			//iNumTrans
			pu8Data[7] = (byte)((iNumTrans >> 24) & 0xff);
			pu8Data[8] = (byte)((iNumTrans >> 16) & 0xff);
			pu8Data[9] = (byte)((iNumTrans >> 8) & 0xff);
			pu8Data[10] = (byte)(iNumTrans & 0xff);
		
			//Scheme Label
			pu8Data = insertByte(pu8Data,11,sSchemeLabel.getBytes());

			//RegID
			pu8Data = insertByte(pu8Data,47,sRegID.getBytes());

			//CSN List
			pu8Data = insertByte(pu8Data,58,sCSNList.getBytes());
			
			//iEMVTableIndex
			pu8Data[90] = (byte)((iEMVTableRecord >> 24) & 0xff);
			pu8Data[91] = (byte)((iEMVTableRecord >> 16) & 0xff);
			pu8Data[92] = (byte)((iEMVTableRecord >> 8) & 0xff);
			pu8Data[93] = (byte)(iEMVTableRecord & 0xff);
		
			//sCSNFile
			pu8Data = insertByte(pu8Data,94,sCSNFile.getBytes());

			sendDataLRC(pu8Data,2);
		}

		myLockCode = 31000;
		return returnResponseCode(rc);
	}
	

	public int createTable(String sTable, int iRecordCount)
	{
		return D16(sTable, iRecordCount);
	}
	
	/**
	 * The table name must be exactly 2 characters and the count 1 to 999: D16("AB", 5) sends
	 * "D16AB005".
	 */
	public int D16(String sTable, int iRecordCount)
	{
		currentCommand = "00";
		boolean rc = true;
		waitingForResponse = true;

		if (sTable != null && sTable.length() == 2 && iRecordCount > 0 && iRecordCount < 1000)
		{
			rc = false;

			byte data[] = sTable.getBytes();
			byte pu8Data[] = new byte[8];
			pu8Data[0] = 'D';
			pu8Data[1] = '1';
			pu8Data[2] = '6';
			pu8Data[3] = data[0];
			pu8Data[4] = data[1];
			
			String sCount = String.format("%03d", iRecordCount);
			data = sCount.getBytes();
			
			pu8Data[5] = data[0];
			pu8Data[6] = data[1];
			pu8Data[7] = data[2];
	
			sendDataLRC(pu8Data,2);
		}

		myLockCode = 3000;
		return returnResponseCode(rc);
	}
	

	public int updateExtendedSchemeRecord(int iRecNo, int iEMVRecNo, String sAID, int iMaxAIDLen, String sAppFlow,
			boolean bPartialName, boolean bAccountSelect, boolean bEnableCTLS)
	{
		return D17(iRecNo, iEMVRecNo, sAID, iMaxAIDLen, sAppFlow, bPartialName, bAccountSelect, bEnableCTLS);
	}
	
	/**
	 * A fixed 49-byte record with length 44: 3-digit record at 5, 32-byte AID slot at 8, 2-digit
	 * EMV record at 40, 2-digit max AID length at 42, 2-character flow at 44, then '1'/'0' flags
	 * at 46, 47 and 48.
	 */
	public int D17(int iRecNo, int iEMVRecNo, String sAID, int iMaxAIDLen, String sAppFlow,
			boolean bPartialName, boolean bAccountSelect, boolean bEnableCTLS)
	{
		currentCommand = "00";
		boolean rc = true;
		waitingForResponse = true;

		if (sAID != null && sAID.length()<=32 && sAppFlow != null && sAppFlow.length() == 2)
		{
			rc = false;

			byte pu8Data[] = new byte[49];

			pu8Data[0] = 'D';
			pu8Data[1] = '1';
			pu8Data[2] = '7';
			pu8Data[3] = 0;
			pu8Data[4] = 44;

			//Index Number
			pu8Data = insertByte(pu8Data,5,String.format("%03d", iRecNo).getBytes());

			//AID
			pu8Data = insertByte(pu8Data,8,sAID.getBytes());

			//EMV index Number
			pu8Data = insertByte(pu8Data,40,String.format("%02d", iEMVRecNo).getBytes());

			//Max AID Len
			pu8Data = insertByte(pu8Data,42,String.format("%02d", iMaxAIDLen).getBytes());

			//Flow
			pu8Data = insertByte(pu8Data,44,sAppFlow.getBytes());

			//Partial Name
			pu8Data[46] = (byte) (bPartialName ? '1' : '0');
			
			pu8Data[47] = (byte) (bAccountSelect ? '1' : '0');
			
			//Cont less
			pu8Data[48] = (byte) (bEnableCTLS ? '1' : '0');
	
			sendDataLRC(pu8Data,2);
		}

		myLockCode = 3000;
		return returnResponseCode(rc);
	}
	

	public int initializeContactless(byte[] pu8TermCAPQPS,byte[] pu8TermCAPSig, double dAmount)
	{
		return D18(pu8TermCAPQPS, pu8TermCAPSig, dAmount); 
	}
	
	/**
	 * A fixed 27-byte payload with no length field: QPS capabilities in 3-8, signature
	 * capabilities in 9-14, and the amount text with its point, for example "12.34", from 15 in a
	 * 12-byte slot. Unused slot bytes stay zero.
	 */
	public int D18(byte[] pu8TermCAPQPS,byte[] pu8TermCAPSig, double dAmount)
	{
		currentCommand = "00";
		boolean rc = true;
		waitingForResponse = true;

		byte pu8Amount[] = convertToCurrency(dAmount).getBytes();

		if (pu8TermCAPQPS != null && pu8TermCAPQPS.length <= 6 &&
			pu8TermCAPSig != null && pu8TermCAPSig.length <= 6 && pu8Amount.length <= 12)
		{
			rc = false;

			byte pu8Data[] = new byte[27];

			pu8Data[0] = 'D';
			pu8Data[1] = '1';
			pu8Data[2] = '8';

			//Terminal CAP QPS
			pu8Data = insertByte(pu8Data,3,pu8TermCAPQPS);

			//Terminal CAP Signature 
			pu8Data = insertByte(pu8Data,9,pu8TermCAPSig);
			

			//Amount
			pu8Data = insertByte(pu8Data,15,pu8Amount);

			sendDataLRC(pu8Data,2);
		}

		myLockCode = 3000;
		return returnResponseCode(rc);
	}

	
	
	
	public int updateExtendedEMVRecord(int iRecNum, int iMVTIndex, String sGroupName, double dCTLSFloorLimit,
			double dCTLSCVMLimit, double dCTLSTRNLimit, byte[] pu8CTLSTACDefault,
			byte[] pu8CTLSTACDenial,byte[] pu8CTLSTACOnline,byte[] pu8VISATTQ)
	{
		return D19(iRecNum, iMVTIndex, sGroupName, dCTLSFloorLimit,
				dCTLSCVMLimit, dCTLSTRNLimit, pu8CTLSTACDefault,
				pu8CTLSTACDenial, pu8CTLSTACOnline, pu8VISATTQ);
	}
	
	/**
	 * A fixed 104-byte record with length 99. Amount limits go in 12-byte slots at 28, 40 and 52,
	 * TACs in 10-byte slots at 64, 74 and 84, TTQ in an 8-byte slot at 94, and the 2-digit MVT
	 * index at 102. Each slot is first filled with ASCII '0'; the value's bytes are then written
	 * from the left, and the remaining positions keep '0'.
	 */
	public int D19(int iRecNum, int iMVTIndex, String sGroupName, double dCTLSFloorLimit,
			double dCTLSCVMLimit, double dCTLSTRNLimit, byte[] pu8CTLSTACDefault,
			byte[] pu8CTLSTACDenial,byte[] pu8CTLSTACOnline,byte[] pu8VISATTQ)
	{
		currentCommand = "00";
		boolean rc = true;
		waitingForResponse = true;
		
		String sCTLSFloorLimit = String.format(Locale.US, "%.2f", dCTLSFloorLimit).replace(".", "");
		String sCTLSCVMLimit = String.format(Locale.US, "%.2f", dCTLSCVMLimit).replace(".", "");
		String sCTLSTRNLimit = String.format(Locale.US, "%.2f", dCTLSTRNLimit).replace(".", "");

		// Each limit equals its field width: 20 for the group name, 12 for amounts, 10 for TACs,
		// 8 for TTQ.
		if (sGroupName != null && sGroupName.length() <= 20 &&
				pu8CTLSTACDefault != null && pu8CTLSTACDenial != null &&
				pu8CTLSTACOnline != null && pu8VISATTQ != null &&
				pu8CTLSTACDefault.length <= 10 &&
				pu8CTLSTACDenial.length <= 10 &&
				pu8CTLSTACOnline.length <= 10 &&
				pu8VISATTQ.length <= 8 &&
				sCTLSFloorLimit.length() <= 12 &&
				sCTLSCVMLimit.length() <= 12 &&
				sCTLSTRNLimit.length() <= 12)
		{
			rc = false;

			byte pu8Data[] = new byte[104];
			pu8Data[0] = 'D';
			pu8Data[1] = '1';
			pu8Data[2] = '9';
			pu8Data[3] = (byte)(((pu8Data.length - 5) >> 8) & 0xff);
			pu8Data[4] = (byte)((pu8Data.length - 5) & 0xff);

			// Index Number
			pu8Data = insertByte(pu8Data,5,String.format("%03d", iRecNum).getBytes());

			// Group Name
			pu8Data = insertByte(pu8Data,8,sGroupName.getBytes());

			// CTLS Floor Limit
			byte b12[] = {'0','0','0','0','0','0','0','0','0','0','0','0'};
			byte b10[] = {'0','0','0','0','0','0','0','0','0','0'};
			pu8Data = insertByte(pu8Data,28,b12);
			pu8Data = insertByte(pu8Data,28,sCTLSFloorLimit.getBytes());

			// CTLS CVM Limit
			pu8Data = insertByte(pu8Data,40,b12);
			pu8Data = insertByte(pu8Data,40,sCTLSCVMLimit.getBytes());

			// CTLS TRN Limit
			pu8Data = insertByte(pu8Data,52,b12);
			pu8Data = insertByte(pu8Data,52,sCTLSTRNLimit.getBytes());

			// CTLS TAC Default
			pu8Data = insertByte(pu8Data,64,b10);
			pu8Data = insertByte(pu8Data,64,pu8CTLSTACDefault);

			// CTLS TAC Denial
			pu8Data = insertByte(pu8Data,74,b10);
			pu8Data = insertByte(pu8Data,74,pu8CTLSTACDenial);
			
			// CTLS TAC Online
			pu8Data = insertByte(pu8Data,84,b10);
			pu8Data = insertByte(pu8Data,84,pu8CTLSTACOnline);
			
			// VISA TTQ
			pu8Data = insertByte(pu8Data,94,new byte[]{'0','0','0','0','0','0','0','0'});
			pu8Data = insertByte(pu8Data,94,pu8VISATTQ);

			// MVT Index
			pu8Data = insertByte(pu8Data,102,String.format("%02d", iMVTIndex).getBytes());

			sendDataLRC(pu8Data,2);
		}

		myLockCode = 3000;
		return returnResponseCode(rc);
	}
	

	
	public int setAdditionalEVMFlags(boolean bVISADebitEnable, int iMode, 
			boolean bPDOLSupport)
	{
		return D25(bVISADebitEnable, iMode, bPDOLSupport);
	}
	
	/**
	 * Sixteen flag positions default to '0': index 3 is VISA debit ('1' when enabled), index 4 the
	 * mode as a digit (2 gives '2'), index 5 PDOL support.
	 */
	public int D25(boolean bVISADebitEnable, int iMode, 
			boolean bPDOLSupport)
	{
		currentCommand = "00";
		waitingForResponse = true;
	
		byte pu8Data[] = new byte[19];

		pu8Data[0] = 'D';
		pu8Data[1] = '2';
		pu8Data[2] = '5';

		// Flag fields default to '0'
		pu8Data = insertByte(pu8Data,3,new byte[]{'0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0'});

		// VISA Debit Enable
		if (bVISADebitEnable)
			pu8Data[3] = '1';

		// Mode
		pu8Data[4] = (byte)(iMode + 0x30);

		// PDOL Support
		if (bPDOLSupport)
			pu8Data[5] = '1';

		sendDataLRC(pu8Data,2);

		myLockCode = 3000;
		return returnResponseCode(false);
	}
	

	public int cardAuthorization(double dAmount, double dOtherAmount, int iMerchantDecision, String[] psTags)
	{
		return C32(dAmount, dOtherAmount, iMerchantDecision, psTags);
	}
	
	public int C32(double dAmount, double dOtherAmount, int iMerchantDecision, String[] psTags)
	{
		return _C32(dAmount, dOtherAmount, iMerchantDecision, psTags, false,false,false,false,false,false,false,false);
	}
	
	public int cardAuthorization(double dAmount, double dOtherAmount, int iMerchantDecision, String[] psTags,
			boolean bDisplayResult)
	{
		return C32(dAmount, dOtherAmount, iMerchantDecision, psTags, bDisplayResult);
	}
	
	public int C32(double dAmount, double dOtherAmount, int iMerchantDecision, String[] psTags, boolean bDisplayResult)
	{
		return _C32(dAmount, dOtherAmount, iMerchantDecision, psTags, bDisplayResult,true,false,false,false,false,false,false);
	}

	public int cardAuthorization(double dAmount, double dOtherAmount, int iMerchantDecision, String[] psTags,
				boolean bDisplayResult, boolean bPINTryExceedStatus)
	{
		return C32(dAmount, dOtherAmount, iMerchantDecision, psTags, bDisplayResult, bPINTryExceedStatus);
	}

	public int C32(double dAmount, double dOtherAmount, int iMerchantDecision, String[] psTags,
			boolean bDisplayResult, boolean bPINTryExceedStatus)
	{
		return _C32(dAmount, dOtherAmount, iMerchantDecision, psTags, bDisplayResult,true,bPINTryExceedStatus,true,false,false,false,false);
	}
	
	public int cardAuthorization(double dAmount, double dOtherAmount, int iMerchantDecision, String[] psTags,
				boolean bDisplayResult, boolean bPINTryExceedStatus, boolean bDisplayAmount)
	{
		return C32(dAmount, dOtherAmount, iMerchantDecision, psTags, bDisplayResult, bPINTryExceedStatus, bDisplayAmount);
	}

	public int C32(double dAmount, double dOtherAmount, int iMerchantDecision, 
			String[] psTags, boolean bDisplayResult, boolean bPINTryExceedStatus, boolean bDisplayAmount)
	{
		return _C32(dAmount, dOtherAmount, iMerchantDecision, psTags, bDisplayResult,true,bPINTryExceedStatus,true,bDisplayAmount,true,false,false);
	}

	public int cardAuthorization(double dAmount, double dOtherAmount, int iMerchantDecision, String[] psTags,
			boolean bDisplayResult, boolean bPINTryExceedStatus, boolean bDisplayAmount, boolean bDisplayAppExpired)
	{
		return C32(dAmount, dOtherAmount, iMerchantDecision, psTags,bDisplayResult, bPINTryExceedStatus, bDisplayAmount, bDisplayAppExpired); 
	}
	
	public int C32(double dAmount, double dOtherAmount, int iMerchantDecision,String[] psTags,
			boolean bDisplayResult, boolean bPINTryExceedStatus, boolean bDisplayAmount, boolean bDisplayAppExpired)
	{
		return _C32(dAmount, dOtherAmount, iMerchantDecision, psTags, bDisplayResult,true,bPINTryExceedStatus,true, bDisplayAmount,true, bDisplayAppExpired,true);
	}
	
	/**
	 * Each public overload turns on a longer prefix of the optional flags (display result, PIN try
	 * exceeded, display amount, app expired), always in that order, 3 bytes each. Negative amounts
	 * or an empty tag list send nothing and return -3 without waiting.
	 */
	private int _C32(double dAmount, double dOtherAmount, int iMerchantDecision,
		String[] psTags, boolean bDisplayResult, boolean bUseDisplayResult,boolean bPINTryExceedStatus,boolean bUsePINTryExceedStatus,
		boolean bDisplayAmount, boolean bUseDisplayAmount, boolean bDisplayAppExpired, boolean bUseDisplayAppExpired)
	{
		currentCommand = "C32";
		waitingForResponse = true;
		boolean rc = true;

		if (dAmount >= 0 && dOtherAmount >=0 && psTags != null && psTags.length >0)
		{
			rc = false;

			DoubleToBCDCentBytes(dAmount);
			DoubleToBCDCentBytes(dOtherAmount);
			byte[] pu8Tags = RetrieveTags(psTags);

			int iIndex = 0;
			// The merchant decision; the tag block is appended after the fixed fields.
			int pu8Length = 3;
			// Fixed part is 29 bytes: "C32", 2-byte length, two 6-byte C1 amount fields and four
			// 3-byte C1 fields (issuer data, script, script tags, merchant decision).
			pu8Length += 3 +2 + 6 +6 + 9 ;
			if (bUseDisplayResult)
				pu8Length += 3;
			if (bUsePINTryExceedStatus)
				pu8Length += 3;
			if (bUseDisplayAmount)
				pu8Length += 3 ;
			if (bUseDisplayAppExpired)
				pu8Length += 3;
			
			byte[] pu8Data = new byte[pu8Length];

			pu8Data[iIndex++]='C';
			pu8Data[iIndex++]='3';
			pu8Data[iIndex++]='2';
			pu8Data[iIndex++]=0;
			pu8Data[iIndex++]=0;

			// Transaction Amount
			pu8Data[iIndex++]=(byte)0xc1;
			pu8Data[iIndex++]=4;

			// Amounts become cents in 4 big-endian bytes: 25.00 gives 2500, that is 00 00 09 C4.
			String amtStr = convertToCurrency(dAmount).replace(".","");
			long amt = Long.valueOf(amtStr);
			pu8Data[iIndex++]=(byte)((amt >> 24) & 0xff);
			pu8Data[iIndex++]=(byte)((amt >> 16) & 0xff);
			pu8Data[iIndex++]=(byte)((amt >> 8) & 0xff);
			pu8Data[iIndex++]=(byte)((amt) & 0xff);

			// Other Amount
			pu8Data[iIndex++]=(byte)0xc1;
			pu8Data[iIndex++]=4;
			
			amt = Long.valueOf(convertToCurrency(dOtherAmount).replace(".",""));
			pu8Data[iIndex++]=(byte)((amt >> 24) & 0xff);
			pu8Data[iIndex++]=(byte)((amt >> 16) & 0xff);
			pu8Data[iIndex++]=(byte)((amt >> 8) & 0xff);
			pu8Data[iIndex++]=(byte)((amt) & 0xff);

			// Issuer Auth Data len
			pu8Data[iIndex++]=(byte)0xc1;
			pu8Data[iIndex++]=1;
			pu8Data[iIndex++]=0;

			// Issuer Script len
			pu8Data[iIndex++]=(byte)0xc1;
			pu8Data[iIndex++]=1;
			pu8Data[iIndex++]=0;

			// Script Tags len
			pu8Data[iIndex++]=(byte)0xc1;
			pu8Data[iIndex++]=1;
			pu8Data[iIndex++]=0;

			// Merchant Decision 
			pu8Data[iIndex++]=(byte)0xc1;
			pu8Data[iIndex++]=1;
			pu8Data[iIndex++]=(byte)iMerchantDecision;

			if (bUseDisplayResult)
			{
				pu8Data[iIndex++]=(byte)0xc1;
				pu8Data[iIndex++]=1;
				pu8Data[iIndex++]=(byte) (bDisplayResult ? 0x01: 0x00);
			}
			
			if (bUsePINTryExceedStatus)
			{
				pu8Data[iIndex++]=(byte) 0xc1;
				pu8Data[iIndex++]=1;
				pu8Data[iIndex++]=(byte)(bPINTryExceedStatus ? 0x01 :0x00); 
			}
			
			if (bUseDisplayAmount)
			{
				pu8Data[iIndex++] = (byte)0xc1;
				pu8Data[iIndex++] = 1;
				pu8Data[iIndex++] = (byte)(bDisplayAmount ? 0x01 :0x00);
			}
			
			if (bUseDisplayAppExpired)
			{
				pu8Data[iIndex++] = (byte)0xc1;
				pu8Data[iIndex++] = 1;
				pu8Data[iIndex++] = (byte)(bDisplayAppExpired ? 0x01 :0x00);
			}
			
			// Tags
			pu8Data = ByteArrayAppend(pu8Data,0xE1);
			pu8Data = ByteArrayAppend(pu8Data,(byte)pu8Tags.length);
			pu8Data = ByteArrayAppend(pu8Data,pu8Tags);

			//Fix Header Length;
			short u16Len = (short)(pu8Data.length - 5);
			pu8Data[3] = (byte)((u16Len >> 8) & 0xff);
			pu8Data[4] = (byte)(u16Len & 0xff);

			sendDataLRC(pu8Data,2);
		}

		myLockCode = 31000;
		return returnResponseCode(rc);
	}
	

	

	
	///////////////////////////////////////
	//      Utility functions           //
	/////////////////////////////////////
	
	
	private String convertToCurrency(double s)
	{
		// DecimalFormat rounds half-even by default, so 0.125 becomes "0.12". The point is always
		// '.', whatever the device's locale.
		return new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(s);
	}
	
	/**
	 * Puts a point before the last two digits: "1234" gives "12.34", "5" gives "0.05", "" gives
	 * "0.00".
	 */
	private String convertToCurrency(String s)
	{
		if (s.length()==0)
			return "0.00";
		else if (s.length()==1)
			return "0.0"+s;
		else if (s.length()==2)
			return "0."+s;
		
		return s.substring(0,s.length()-2) + "."+ s.substring(s.length()-2, s.length());
	}

	/**
	 * Handles one received chunk on the mHandler thread. It strips a leading channel marker,
	 * reports a leading ACK or NAK, drops duplicates, removes escapes and channel or error
	 * markers, and validates the frame. For a valid reply it sends an ACK, passes the payload on,
	 * decodes card swipes and parses per currentCommand, then notifies datalockReturn. An invalid
	 * frame gets no ACK and no notify.
	 */
	private void processStream(byte[] input, int length, Object datalockReturn)
	{
		int offset = 0;
		int preOffset = 0;

		// Optional channel prefix "=2" .. "=5"
		if (length > 1)
		{
			// A leading "=2" to "=5" switches the input channel and is skipped; other characters
			// after '=' leave the chunk as it is.
			if (input[0] == '=')
			{
				if (input[1] == '2')
				{
					lastInputChannel = 2;
					offset += 2;
				}
				else if (input[1] == '3')
				{
					lastInputChannel = 3;
					offset += 2;
				}
				else if (input[1] == '4')
				{
					lastInputChannel = 4;
					offset += 2;
				}
				else if (input[1] == '5')
				{
					lastInputChannel = 5;
					offset += 2;
				}
			}
		}
		// A lone ACK (chunk length equal to offset + 1) ends processing here; otherwise preOffset
		// skips it and the rest of the chunk is processed.
		if (input[offset + 0] == 0x06)
		{
			preOffset = 1;
			DataPacket dp1 = new DataPacket();
			dp1.IsTransmit = true;
			dp1.Data = ack;
			dp1.Channel = lastInputChannel;
			setcommDataDel(dp1);

			if (length == (offset + 1))
			{
				return;
			}
		}

		// NAK (0x15) is handled exactly like ACK: reported, then skipped.
		if (input[offset + 0] == 0x15)
		{
			preOffset = 1;
			DataPacket dp1 = new DataPacket();
			dp1.IsTransmit = true;
			dp1.Data = nak;
			dp1.Channel = lastInputChannel;
			setcommDataDel(dp1);

			if (length == (offset + 1))
			{
				return;
			}
		}

		// Sized to the whole chunk because unescaping only shrinks it; y tracks how many bytes are
		// actually used.
		byte[] bb = new byte[length];

		// A chunk whose last four bytes sum to the previous chunk's sum is dropped as a repeat,
		// unless a write happened in between (newPacket). The sum is of signed bytes, so it
		// compares equal whenever the totals match. Chunks of 4 bytes or fewer are never checked.
		if (newPacket == false)
		{
			if (length > 4)
			{
				if (lastLRC == (input[length - 1] + input[length - 2] + input[length - 3] + input[length - 4]))
				{
				    return;
				}
			}
		}
		else
		{
			lastLRC = 0;
			newPacket = false;
		}

		// The sum is remembered only for chunks longer than 4 bytes.
		if (length > 4)
		{
			lastLRC = (input[length - 1] + input[length - 2] + input[length - 3] + input[length - 4]);
		}

		int y = 0;
		int c2chars = 0;
		int x = 0;

		// Unescaping: "==" becomes one '=', "=2".."=5" switch the input channel and are removed,
		// and "=e" plus a digit is reported as an error and removed. A '=' followed by anything
		// else is dropped while the next byte is kept. The last byte is always copied as is.
		for (x = preOffset + offset; x < length; x++)
		{
			if (x < length - 1)
			{
				if (input[x] == '=')
				{
					if (input[x + 1] == '=')
					{
						// IF the two last characters are == then it's a true escaped character
						c2chars++;
						bb[y] = 0x3D;
						y++;
						x++; // fast forward 1 character
					}
					else if ((input[x + 1] == '2') || (input[x + 1] == '3') || (input[x + 1] == '4') || (input[x + 1] == '5'))
					{
						c2chars++;
						c2chars++;
						x++;
						// Digit minus 0x30: '3' gives channel 3.
						lastInputChannel = input[x] - 0x30;

						setDownloadInfoDel("New Channel: " + String.valueOf(lastInputChannel));

					}
					else if (input[x + 1] == 'e')
					{
						// Skips 'e' and lands on the error digit, so "=e4" reports error 4.
						c2chars++;
						c2chars++;
						c2chars++;
						x++;
						x++;

						// Process the error message
						setDownloadInfoDel("Found Error: " + (input[x] - 0x30));

					}
				}
				else
				{
					bb[y] = input[x];
					y++;
				}
			}
			else
			{
				bb[y] = input[x];
				y++;
			}
		}

		// Nothing but markers or escapes was left, so there is no frame to validate.
		if (y == 0)
		{
			setDownloadInfoDel("No More Data");
		}
		else
		{
			// Both traces cover the whole buffer, including the zero bytes past y.
			setDownloadInfoDel("TRIM PACKET: ================\n" + ToHexString(bb) + "\n" + "+++++++++++++++++++\n");

			setDownloadInfoDel("TRIM PACKET: ================\n" + ToASCIIString(bb, 0, bb.length) + "\n" + "+++++++++++++++++++\n");

			// Only the first y bytes count as the received frame.
			byte[] data = validatedData(bb, y);
			String sData = byteToString(data);
			if (sData == null)
			{
				sData = "";
			}
			// Reset before parsing: a command whose parser finds an unexpected reply shape leaves
			// -3.
			responseCode = Error_FrameworkTimeout;
			if (data != null)
			{
				// The ACK is written raw, with no framing, for every reply that passed validation.
				mChatService.write(ack);
				DataPacket dp2 = new DataPacket();
				dp2.IsTransmit = true;
				dp2.Data = data;
				dp2.Channel = lastInputChannel;

				setcommDataDel(dp2);

				if (data.length > 10)
				{
					// An "81." reply carries track 2 text. Split on '=': "81.123456=2612101" gives
					// PAN "123456", Year "26", Month "12", and Track2 ";123456=2612101?".
					if ((data[0] == '8') && (data[1] == '1') && (data[2] == '.'))
					{
						String[] sPack = splitter(data, '=');
						String _PAN = "";
						String _Month = "";
						String _Year = "";
						String _Track2 = ";" + sData.substring(3) + "?";

						String s1 = sPack[0];

						if (sPack.length > 0)
						{
							_PAN = s1.substring(3);
						}
						if (sPack.length > 1)
						{
							String sDate = sPack[1];
							_Year = sDate.substring(0, 2);
							_Month = sDate.substring(2, 2 + 2);
						}

						MSREventArgs mea = new MSREventArgs();
						mea.PAN = _PAN;
						mea.Month = _Month;
						mea.Year = _Year;
						mea.Track1 = "";
						mea.Track2 = _Track2;
						setMsrDataDel(mea);
					}
					// An "82." reply must split on FS into exactly two parts. The first, minus
					// "82.", is stored as Track2 and split on '='. PAN is its first part with four
					// characters removed, the date gives YY then MM, and the second part is
					// Track1.
					if ((data[0] == '8') && (data[1] == '2') && (data[2] == '.'))
					{
						String[] sPack = splitter(data, 0x1C);

						if ((sPack.length) == 2)
						{
							String _PAN = "";
							String _Month = "";
							String _Year = "";
							String s1 = sPack[0];
							s1 = s1.substring(3);
							String s2 = sPack[1];

							String[] sDesc = splitter(s1, '=');

							if (sDesc.length > 0)
							{
								_PAN = sDesc[0];
								_PAN = _PAN.substring(4);
							}
							if (sDesc.length > 1)
							{
								String sDate = sDesc[1];
								_Year = sDate.substring(0, 2);
								_Month = sDate.substring(2, 2 + 2);
							}

							MSREventArgs mea = new MSREventArgs();
							mea.PAN = _PAN;
							mea.Month = _Month;
							mea.Year = _Year;
							mea.Track1 = s2;
							mea.Track2 = s1;
							setMsrDataDel(mea);
						}
					}
				}


				// Code from the first two digits. The remainder is split on FS: field 1 is the XPI
				// version. Field 2 is sliced at fixed offsets into chars 0-8, 9-17 and 18 onward,
				// so a 25-character field gives 9 + 9 + 7. Field 3 gives the OS version in chars
				// 0-8 and the reader firmware in chars 9-19.
				if (currentCommand.equals("S95")) // Diagnostics
				{
					responseCode = (data[0] - 0x30) * 10 + (data[1] - 0x30);

					if (responseCode == 0)
					{
						vfiDiagnostics.Clear();

						byte[] sBytes = trimByte(data, 2, data.length - 2);
						String[] sArr = splitter(sBytes, 0x1C);
						if (sArr.length > 1)
						{
							vfiDiagnostics.xpiVersion = sArr[1];
						}
						if (sArr.length > 2)
						{
							String sVersions = sArr[2];

							if (vfiDiagnostics.vxciVersion == null)
							{
								vfiDiagnostics.vxciVersion = "";
							}
							if (vfiDiagnostics.emvVersion == null)
							{
								vfiDiagnostics.emvVersion = "";
							}
							if (vfiDiagnostics.pinpadSerialNumber == null)
							{
								vfiDiagnostics.pinpadSerialNumber = "";
							}

							if (sVersions.length() > 9)
							{
								vfiDiagnostics.vxciVersion = sVersions.substring(0, 9);
							}
							if (sVersions.length() > 18)
							{
								vfiDiagnostics.emvVersion = sVersions.substring(9, 9 + 9);
							}
							if (sVersions.length() > 18)
							{
								vfiDiagnostics.pinpadSerialNumber = sVersions.substring(18);
							}
						}

						if (sArr.length > 3)
						{
							String sVersions = sArr[3];

							if (vfiDiagnostics.xpiVersion == null)
							{
								vfiDiagnostics.xpiVersion = "";
							}
							if (vfiDiagnostics.ctlsReaderFirmwareVersion == null)
							{
								vfiDiagnostics.ctlsReaderFirmwareVersion = "";
							}

							if (sVersions.length() > 9)
							{
								vfiDiagnostics.osversion = sVersions.substring(0, 9);

							}
							if (sVersions.length() > 20)
							{
								vfiDiagnostics.ctlsReaderFirmwareVersion = sVersions.substring(9, 9 + 11);
							}
						}
					}
				}

				else if (currentCommand.equals("G00")) // Software Version
				{
					// A 17-byte reply has one leading byte before seven 2-character fields; a
					// 16-byte reply starts the fields at 0. No other length sets responseCode.
					if (data.length == 17)
					{
						vfiSoftwareVersion.AppMajor = sData.substring(1, 1 + 2);
						vfiSoftwareVersion.AppMinor = sData.substring(3, 3 + 2);
						vfiSoftwareVersion.AppBuild = sData.substring(5, 5 + 2);
						vfiSoftwareVersion.OSPlatform = sData.substring(7, 7 + 2);
						vfiSoftwareVersion.OSID = sData.substring(9, 9 + 2);
						vfiSoftwareVersion.OSVersion = sData.substring(11, 11 + 2);
						vfiSoftwareVersion.OSSubVersion = sData.substring(13, 13 + 2);

						responseCode = 0;
					}

					// Fields at 0, 2, ..., 12, so the last two characters are not used.
					if (data.length == 16)
					{
						vfiSoftwareVersion.AppMajor = sData.substring(0, 2);
						vfiSoftwareVersion.AppMinor = sData.substring(2, 2 + 2);
						vfiSoftwareVersion.AppBuild = sData.substring(4, 4 + 2);
						vfiSoftwareVersion.OSPlatform = sData.substring(6, 6 + 2);
						vfiSoftwareVersion.OSID = sData.substring(8, 8 + 2);
						vfiSoftwareVersion.OSVersion = sData.substring(10, 10 + 2);
						vfiSoftwareVersion.OSSubVersion = sData.substring(12, 12 + 2);
						responseCode = 0;
					}
				}

				else if (currentCommand.equals("G03")) // Keypad Version
				{
					// Same pattern as G00: 11 bytes skip one leading byte, and 10 bytes start at
					// 0.
					if (data.length == 11)
					{
						vfiKeypadVersion.Processor = sData.substring(1, 1 + 2);
						vfiKeypadVersion.BootloaderMajor = sData.substring(3, 3 + 2);
						vfiKeypadVersion.BootloaderMinor = sData.substring(5, 5 + 2);
						vfiKeypadVersion.FirmwareMajor = sData.substring(7, 7 + 2);
						vfiKeypadVersion.FirmwareMinor = sData.substring(9, 9 + 2);
						responseCode = 0;
					}

					if (data.length == 10)
					{
						vfiKeypadVersion.Processor = sData.substring(0, 2);
						vfiKeypadVersion.BootloaderMajor = sData.substring(2, 2 + 2);
						vfiKeypadVersion.BootloaderMinor = sData.substring(4, 4 + 2);
						vfiKeypadVersion.FirmwareMajor = sData.substring(6, 6 + 2);
						vfiKeypadVersion.FirmwareMinor = sData.substring(8, 8 + 2);
						responseCode = 0;
					}
				}

				else if (currentCommand.equals("G08")) // Battery Percent
				{
					// The byte is the percentage itself, not ASCII digits; values over 100 are
					// capped.
					if (data.length == 1)
					{
						batteryPercent = data[0];
						if (batteryPercent > 100)
						{
							batteryPercent = 100;
						}
						responseCode = 0;
					}
				}

				else if (currentCommand.equals("G13")) // Keypad State
				{
					// Binary 1 in the first of exactly two bytes means on; an ASCII '1' would not
					// match.
					if (data.length == 2)
					{
						keypadStateON = false;
						if (data[0] == 1)
						{
							keypadStateON = true;
						}
						responseCode = 0;
					}
				}
				else if (currentCommand.equals("G09")) // Host Power State
				{
					// Only binary 1 sets the flag; G09 cleared it before sending.
					if (data.length == 1)
					{
						if (data[0] == 1)
						{
							hostPowerMode = true;
						}
						responseCode = 0;
					}
				}
				else if (currentCommand.equals("C18"))
				{
					// C18, C19, C21 and C25 all answer with 5 bytes, the code in bytes 3-4, so
					// "C1900" gives 0. Other lengths leave -3.
					if (data.length == 5)
					{
						responseCode = (data[3] - 0x30) * 10 + (data[4] - 0x30);
					}
				}
				else if (currentCommand.equals("C19"))
				{
					if (data.length == 5)
					{
						responseCode = (data[3] - 0x30) * 10 + (data[4] - 0x30);
					}
				}
				else if (currentCommand.equals("C21"))
				{
					if (data.length == 5)
					{
						responseCode = (data[3] - 0x30) * 10 + (data[4] - 0x30);
					}
				}
				else if (currentCommand.equals("C25"))
				{
					if (data.length == 5)
					{
						responseCode = (data[3] - 0x30) * 10 + (data[4] - 0x30);
					}
				}
				else if (currentCommand.equals("C20"))
				{
					// The code needs more than 4 bytes; the value is read only from replies of
					// more than 10 bytes.
					if (data.length > 4)
					{
						responseCode = (data[3] - 0x30) * 10 + (data[4] - 0x30);
					}
					if (data.length > 10)
					{
						getEMVTagResponse = sData.substring(8, sData.length() - 2).getBytes();
					}
				}
				else if (currentCommand.equals("C30"))
				{
					// The reply starts "C31", with the code in bytes 3-4 and a 2-byte fragment
					// length in bytes 5-6; the TLV fragment starts at byte 7. processTLV also
					// fills C2Array, which supplies the tracks below.
					if (sData.startsWith("C31"))
					{
						if (data.length > 4)
						{
							responseCode = (data[3] - 0x30) * 10 + (data[4] - 0x30);
						}
						// fragmentLength gives 0 when bytes 5-6 claim more than the reply holds,
						// so the TLV parse then sees no data.
						int len = fragmentLength(data, 0);
						byte[] fragmentBytes = new byte[len];

						for (x = 0; x < len; x++)
						{
							fragmentBytes[x] = data[x + 7];
						}

						vfiCardData.Clear();
						vfiCardData.emvTags = processTLV(fragmentBytes);

						if (vfiCardData.emvTags.get("4F") != null)
						{
							vfiCardData.AID = ToHexString(vfiCardData.emvTags.get("4F"));
						}
						if (vfiCardData.emvTags.get("9F12") != null)
						{
							vfiCardData.appPreferredName = ToASCIIString(vfiCardData.emvTags.get("9F12"), 0, (vfiCardData.emvTags.get("9F12")).length);
						}
						if (vfiCardData.emvTags.get("50") != null)
						{
							vfiCardData.appLabel = ToASCIIString(vfiCardData.emvTags.get("50"), 0, (vfiCardData.emvTags.get("50")).length);
						}
						if (vfiCardData.emvTags.get("5F30") != null)
						{
							vfiCardData.serviceCode = ToHexString(vfiCardData.emvTags.get("5F30"));
						}
						if (vfiCardData.emvTags.get("5F20") != null)
						{
							vfiCardData.cardHolderName = ToASCIIString(vfiCardData.emvTags.get("5F20"), 0, (vfiCardData.emvTags.get("5F20")).length);
						}

						// C2 values in order: track 2, then track 1, then track 3.
						if (C2Array.size() > 0)
						{
							vfiCardData.track2 = C2Array.get(0);
						}
						if (C2Array.size() > 1)
						{
							vfiCardData.track1 = C2Array.get(1);
							
							String Tk1 = ToASCIIString(vfiCardData.track1, 0, vfiCardData.track1.length);
							
							// Track 1 fields are split on '^': the second is the cardholder name,
							// and in the third the expiry (YYMM) is followed by the service code,
							// so characters 4-6 replace any value from tag 5F30.
							String[] track1Components = Tk1.split("\\^");
							if (track1Components.length > 1)
							{
								vfiCardData.cardHolderName = track1Components[1].trim();

								// Expiry (YYMM) precedes the three-digit service code
								if (track1Components.length > 2 && track1Components[2].length() >= 7)
								{
									vfiCardData.serviceCode = track1Components[2].substring(4, 7);
								}
							}
						}
						if (C2Array.size() > 2)
						{
							vfiCardData.track3 = C2Array.get(2);
						}
						// Track 2 comes from tag 57 when no C2 value supplied it or the C2 value
						// is shorter than 2 bytes. The tag bytes are hex-encoded, the F padding
						// removed and the D separator turned into '=': 12 34 D2 61 2F gives
						// "1234D2612F", then "1234=2612".
						if (vfiCardData.track2 == null)
						{
							if (vfiCardData.emvTags.get("57") != null)
							{
								String Tk = ToHexString(vfiCardData.emvTags.get("57"));
								Tk = Tk.replace("f", "");
								Tk = Tk.replace("F", "");
								Tk = Tk.replace("d", "=");
								Tk = Tk.replace("D", "=");
								vfiCardData.track2 = FromASCIIString(Tk);
							}
						}
						else
						{
							if (vfiCardData.track2 == null)
							{
								if (vfiCardData.emvTags.get("57") != null)
								{
									String Tk = ToHexString(vfiCardData.emvTags.get("57"));
									Tk = Tk.replace("f", "");
									Tk = Tk.replace("F", "");
									Tk = Tk.replace("d", "=");
									Tk = Tk.replace("D", "=");
									vfiCardData.track2 = FromASCIIString(Tk);
								}
							}
							else if (vfiCardData.track2.length < 2)
							{
								if (vfiCardData.emvTags.get("57") != null)
								{
									String Tk = ToHexString(vfiCardData.emvTags.get("57"));
									Tk = Tk.replace("f", "");
									Tk = Tk.replace("F", "");
									Tk = Tk.replace("d", "=");
									Tk = Tk.replace("D", "=");
									vfiCardData.track2 = FromASCIIString(Tk);
								}
							}
						}
						
						// The PAN from tag 5A, hex with F padding removed: 12 34 5F gives "12345".
						// 5F24 gives the expiry as hex digits.
						if (vfiCardData.emvTags.get("5A") != null)
						{
							vfiCardData.accountNumber = ToHexString(vfiCardData.emvTags.get("5A"));
							vfiCardData.accountNumber = vfiCardData.accountNumber.replace("f", "");
							vfiCardData.accountNumber = vfiCardData.accountNumber.replace("F", "");
						}
						if (vfiCardData.emvTags.get("5F24") != null)
						{
							vfiCardData.expiryDate = ToHexString(vfiCardData.emvTags.get("5F24"));
						}
						if (vfiCardData.track2 != null)
						{
							// A track 2 of more than 40 bytes is taken as hex text and turned back
							// into raw bytes first.
							if (vfiCardData.track2.length > 40)
							{
								String Tk2 = ToASCIIString(vfiCardData.track2, 0, vfiCardData.track2.length);
								vfiCardData.track2 = FromHexString(Tk2);
							}
							String Tk2 = ToASCIIString(vfiCardData.track2, 0, vfiCardData.track2.length);

							// When tag 5A gave no PAN, or one under 10 digits, PAN and expiry come
							// from the track 2 text instead, provided it splits on '=' into
							// exactly two parts. The first character is dropped:
							// ";123456789012=2612..." gives PAN "123456789012" and expiry "2612".
							if (Tk2.length() > 10)
							{
								if (vfiCardData.accountNumber == null)
								{
									String[] sTracks = Tk2.split("=");
									if (sTracks.length == 2)
									{
										vfiCardData.accountNumber = sTracks[0].substring(1);
										vfiCardData.expiryDate = sTracks[1].substring(0, 4);
									}
								}
								else if (vfiCardData.accountNumber.length() < 10)
								{
									String[] sTracks = Tk2.split("=");
									if (sTracks.length == 2)
									{
										vfiCardData.accountNumber = sTracks[0].substring(1);
										vfiCardData.expiryDate = sTracks[1].substring(0, 4);
									}
								}
							}
						}
					}
				}

				else if (currentCommand.equals("C36"))
				{
					// Same reply layout as C31: code in bytes 3-4, fragment length in 5-6, TLV
					// from byte 7.
					if (data.length > 4)
					{
						responseCode = (data[3] - 0x30) * 10 + (data[4] - 0x30);
					}
					int len = fragmentLength(data, 0);
					byte[] fragmentBytes = new byte[len];

					for (x = 0; x < len; x++)
					{
						fragmentBytes[x] = data[x + 7];
					}

					vfiEMVTags.emvTags = processTLV(fragmentBytes);
				}

				else if (currentCommand.equals("C34"))
				{
					if (data.length > 4)
					{
						responseCode = (data[3] - 0x30) * 10 + (data[4] - 0x30);
					}
					int len = fragmentLength(data, 0);
					byte[] fragmentBytes = new byte[len];

					for (x = 0; x < len; x++)
					{
						fragmentBytes[x] = data[x + 7];
					}

					vfiEMVCompletionData.emvTags = processTLV(fragmentBytes);
				}

				else if (currentCommand.equals("C32"))
				{
					// One less than the declared length is parsed as TLV, and the reply's last
					// byte, an ASCII digit, becomes pinSuccessful: '1' gives 1.
					if (data.length > 4)
					{
						responseCode = (data[3] - 0x30) * 10 + (data[4] - 0x30);
					}
					int len = fragmentLength(data, -1);
					byte[] fragmentBytes = new byte[len];
					byte[] pinByte = new byte[1];

					for (x = 0; x < len; x++)
					{
						fragmentBytes[x] = data[x + 7];
					}
					pinByte[0] = data[data.length - 1];

					vfiEMVAuthorization.emvTags = processTLV(fragmentBytes);
					vfiEMVAuthorization.pinSuccessful = Integer.valueOf(ToASCIIString(pinByte, 0, 1));

				}

				else if (currentCommand.equals("Z50"))
				{
					// Any reply longer than 3 characters counts as success.
					if (sData.length() > 3)
					{
						responseCode = 0;
						sStringResponse = sData.substring(3);
					}
				}

				else if (currentCommand.equals("S11"))
				{
					if (data.length > 4)
					{
						responseCode = (data[3] - 0x30) * 10 + (data[4] - 0x30);
					}
				}

				else if (currentCommand.equals("S12"))
				{
					// Unlike most replies, the code sits in bytes 0-1, and the entered text
					// follows; a trailing FS is dropped.
					if (data.length > 4)
					{
						responseCode = (data[0] - 0x30) * 10 + (data[1] - 0x30);
						if (data[data.length - 1] == 0x1C)
						{
							promptResponse = sData.substring(2, sData.length() - 1);
						}
						else
						{
							promptResponse = sData.substring(2);
						}

					}
				}

				else if (currentCommand.equals("S13"))
				{
					if (data.length == 2)
					{
						responseCode = (data[0] - 0x30) * 10 + (data[1] - 0x30);
					}
				}

				else if (currentCommand.equals("Z60"))
				{
					// Needs at least 22 bytes. The last 19 characters become pinBlockStr, and the
					// serial number is everything between character 3 and those last 19: a
					// 30-character reply gives an 8-character serial.
					if (data.length >= 22)
					{
						responseCode = 0;
						vfiEncryptionData.serialNumber = sData.substring(3, sData.length() - 19);
						vfiEncryptionData.pinBlockStr = sData.substring(3 + vfiEncryptionData.serialNumber.length());
						vfiEncryptionData.pinBlock = FromHexString(vfiEncryptionData.pinBlockStr);
					}
				}

				else if (currentCommand.equals("Z62"))
				{
					// Same layout and slicing as the Z60 reply.
					if (data.length >= 22)
					{
						responseCode = 0;
						vfiEncryptionData.serialNumber = sData.substring(3, sData.length() - 19);
						vfiEncryptionData.pinBlockStr = sData.substring(3 + vfiEncryptionData.serialNumber.length());
						vfiEncryptionData.pinBlock = FromHexString(vfiEncryptionData.pinBlockStr);
					}
				}

				else if (currentCommand.equals("S16"))
				{
					// FS-separated: field 0 is the code plus PAN (PAN from character 2), field 1
					// the expiry. Field 2 is split again on the byte 0xEF (pc -17) into track
					// parts, each losing its first three characters.
					if (data.length > 3)
					{
						String[] components = splitter(data, 0x1C);

						responseCode = (data[0] - 0x30) * 10 + (data[1] - 0x30); 

						vfiCardData.Clear();

						if (components.length > 0)
						{
							vfiCardData.accountNumber = components[0].substring(2);
						}
						if (components.length > 1)
						{
							String sExp = components[1];
							vfiCardData.expiryDate = sExp;
						}

						if (components.length > 2)
						{
							String[] tracks = splitter(components[2].getBytes(), -17);

							if (tracks.length > 1)
							{
								vfiCardData.track2 = tracks[1].substring(3).getBytes();
							}
							if (tracks.length > 2)
							{
								vfiCardData.track1 = tracks[2].substring(3).getBytes();
							}
						}
					}
				}

				else if (currentCommand.equals("S20"))
				{
					// Field 0 is the code plus track 2 (track 2 from character 2), then tracks 1
					// and 3. A fourth field that is a single byte equal to binary 1 sets isTapped.
					if (data.length > 3)
					{
						String[] components = splitter(data, 0x1C);
						responseCode = (data[0] - 0x30) * 10 + (data[1] - 0x30);
						vfiCardData.Clear();
						if (components.length > 0)
						{
							vfiCardData.track2 = components[0].substring(2).getBytes();
						}
						if (components.length > 1)
						{
							vfiCardData.track1 = components[1].getBytes();

						}
						if (components.length > 2)
						{
							vfiCardData.track3 = components[2].getBytes();
						}
						// The fallback field must be exactly one byte with value 1, not the digit
						// '1'.
						if (components.length > 3)
						{
							byte[] fallBack = components[3].getBytes();
							if (fallBack.length == 1)
							{
								if (fallBack[0] == 1)
								{
									vfiCardData.isTapped = true;
								}
							}
						}
					}
				}

				else if (currentCommand.equals("S21"))
				{
					// With code 00, field 0 still starts with "00", which parseInt absorbs. Reply
					// "00150", FS, "200", FS, "1" gives tip "1.50", cashback "2.00" and
					// surchargeSelected 1. A 2-byte reply carries only the code.
					if (data.length > 3)
					{
						String[] components = splitter(data, 0x1C);

						responseCode = (data[0] - 0x30) * 10 + (data[1] - 0x30);
						vfiDataEntry.Clear();
						if (responseCode == 0)
						{
							if (components.length > 0)
							{
								int iv = Integer.parseInt(components[0]);
								String sv = String.valueOf(iv);

								vfiDataEntry.tipAmount = convertToCurrency(sv);
							}
							if (components.length > 1)
							{
								vfiDataEntry.cashbackAmount = convertToCurrency(components[1]);
							}
							if (components.length > 2)
							{
								vfiDataEntry.surchargeSelected = Short.parseShort(components[2]);
							}
							// surchargeAmount comes from the value sent with S21, not from the
							// reply. Double.toString gives one decimal for 1.5 or 2.0, so a "0" is
							// appended ("1.50", "2.00"), while 1.25 stays "1.25".
							String strSurcharge = String.valueOf(currentSurcharge);
							if ((strSurcharge.endsWith(".0")) || strSurcharge.endsWith(".1") || strSurcharge.endsWith(".2")
									|| strSurcharge.endsWith(".3") || strSurcharge.endsWith(".4") || strSurcharge.endsWith(".5")
									|| strSurcharge.endsWith(".6") || strSurcharge.endsWith(".7") || strSurcharge.endsWith(".8")
									|| strSurcharge.endsWith(".9"))
							{
								strSurcharge = strSurcharge + "0";
							}
							vfiDataEntry.surchargeAmount = strSurcharge;
						}
					}
					else if (data.length == 2)
					{
						responseCode = (data[0] - 0x30) * 10 + (data[1] - 0x30);
					}
				}

				else if (currentCommand.equals("S23"))
				{
					// Field 0 holds the code. Fields 1 to 9 fill serial, amount confirmation,
					// account, PIN block, cashback flag and amount, tip flag and amount, and
					// surcharge flag in order; fields beyond the reply stay at their Clear values.
					if (data.length > 3)
					{
						String[] components = splitter(data, 0x1C);

						responseCode = (data[0] - 0x30) * 10 + (data[1] - 0x30);
						vfiDataEntry.Clear();

						if (components.length > 1)
						{
							vfiDataEntry.serialNumber = components[1];
						}
						if (components.length > 2)
						{
							vfiDataEntry.amountConfirmed = Short.parseShort(components[2]);
						}
						if (components.length > 3)
						{
							vfiDataEntry.accountSelected = Short.parseShort(components[3]);
						}
						if (components.length > 4)
						{
							vfiDataEntry.pinBlock = components[4];
						}
						if (components.length > 5)
						{
							vfiDataEntry.cashbackSelected = Short.parseShort(components[5]);
						}
						if (components.length > 6)
						{
							vfiDataEntry.cashbackAmount = components[6];
						}
						if (components.length > 7)
						{
							vfiDataEntry.tipSelected = Short.parseShort(components[7]);
						}
						if (components.length > 8)
						{
							vfiDataEntry.tipAmount = components[8];
						}
						if (components.length > 9)
						{
							vfiDataEntry.surchargeSelected = Short.parseShort(components[9]);
						}
					}
					else if (data.length == 2)
					{
						responseCode = (data[0] - 0x30) * 10 + (data[1] - 0x30);
					}
				}

				else if (currentCommand.equals("S66"))
				{

					// The code is read before the length check; only replies of more than 9 bytes
					// yield the 8-byte MAC (bytes 2-9) and the serial from character 10.
					responseCode = (data[0] - 0x30) * 10 + (data[1] - 0x30);
					if (data.length > 9)
					{
						vfiEncryptionData.Clear();
						vfiEncryptionData.macBlock = new byte[8];

						for (x = 0; x < 8; x++)
						{
							vfiEncryptionData.macBlock[x] = data[x + 2];
						}

						vfiEncryptionData.serialNumber = sData.substring(10);
					}
				}

				else if (currentCommand.equals("S68"))
				{

					// Only an 18-byte reply (2 code bytes plus 16) yields the PIN block.
					responseCode = (data[0] - 0x30) * 10 + (data[1] - 0x30);

					if (data.length == 18)
					{
						vfiEncryptionData.Clear();
						vfiEncryptionData.pinBlock = new byte[16];

						for (x = 0; x < 16; x++)
						{
							vfiEncryptionData.pinBlock[x] = data[x + 2];
						}
					}
				}
				else if (currentCommand.equals("S70"))
				{
					// From 43 bytes on: account selection digit at byte 2, 8-byte MAC at 3-10,
					// 16-byte PIN block at 11-26, serial from character 27.
					responseCode = (data[0] - 0x30) * 10 + (data[1] - 0x30);
					if (data.length >= 43)
					{
						vfiEncryptionData.Clear();
						vfiEncryptionData.accountSelection = (data[2] - 0x30);
						vfiEncryptionData.macBlock = new byte[8];

						for (x = 0; x < 8; x++)
						{
							vfiEncryptionData.macBlock[x] = data[x + 3];
						}

						vfiEncryptionData.pinBlock = new byte[16];

						for (x = 0; x < 16; x++)
						{
							vfiEncryptionData.pinBlock[x] = data[x + 11];
						}

						vfiEncryptionData.serialNumber = sData.substring(27);
					}
				}

				else if (currentCommand.equals("00") || currentCommand.equals("I02") || currentCommand.equals("_11"))
				{
					// Commands tagged "00", I02 and _11 all reply with a bare two-digit code.
					responseCode = (data[0] - 0x30) * 10 + (data[1] - 0x30);
				}
				else if (currentCommand.equals("D11"))
				{
					// Any text after the two-digit code is kept in sCAPKFile.
					responseCode = (data[0] - 0x30) * 10 + (data[1] - 0x30);

					if (data.length > 2)
					{
						sCAPKFile = sData.substring(2);
					}
				}

				// Marks the reply as handled, then wakes a thread waiting on the ReadBuffer's
				// lock; notify must be called while holding that monitor, hence the synchronized
				// block.
				waitingForResponse = false;
				synchronized (datalockReturn)
				{
					datalockReturn.notify();
				}
			}
		}
	}

	/**
	 * Reads the 2-byte big-endian length at bytes 5-6 and adds adjust. A reply under 7 bytes, or a
	 * length that is negative or longer than the bytes after offset 7, gives 0. With 20 bytes, 00
	 * 0D gives 13, while 00 0E gives 0 because only 13 bytes follow.
	 */
	private int fragmentLength(byte[] data, int adjust)
	{
		if (data.length < 7)
		{
			return 0;
		}
		int len = dataToShort(data, 5) + adjust;
		if (len < 0 || len > data.length - 7)
		{
			return 0;
		}
		return len;
	}


    /**
     * Seven text fields, all reset to null by Clear.
     */
    public class VFIZontalkInit {
        public String Owner,
                Platform,
                DLType,
                CurrentZA,
                CurrentZT,
                Eeprom,
                BlockSize;

        public void Clear() {
            Owner = null;
            Platform = null;
            DLType = null;
            CurrentZA = null;
            CurrentZT = null;
            Eeprom = null;
            BlockSize = null;
        }
    }

    /**
     * Input record for D14. Its shorts are written as 2 big-endian bytes and its ints as 4, and
     * each string is cut to its fixed slot width there; every string except the three rfu ones
     * must be non-null, or D14 sends nothing.
     */
    public class VFIEMVConfiguration {
        public short schemeReference, issuerReference, trmDataPresent;
        public short targetRSPercent;
        public int floorLimit;
        public int rsThreshold;
        public short maxTargetRSPercent;
        public short merchantForceOnlineFlag;
        public short blackListCardSupportFlag, fallbackAllowedFlag;
        public String tacDefault,
                tacDenial,
                tacOnline,
                defaultTDOL,
                defaultDDOL;

        public short nextRecord;
        public short autoSelectApplication;
        public String countryCode,
                currencyCode,
                terminalCapacity,
                additionalCapacity,
                terminalType,
                merchantCategoryCode,
                terminalCategoryCode,
                terminalID,
                merchantID,
                acquireID,
                capkIndex,
                pinBypassFlag,
                pinTimeout,
                pinFormat,
                pinScriptNumber,
                pinMacroNumber,
                pinDevriKey,
                pinDevriMacro,
                cardStatusDisplay;

        public short termCurExp, issAcqFlag, noDisplaySupportFlag, modifyCandidateListFlag;

        public String rfu1String,
                rfu2String,
                rfu3String;

        public short rfu1, rfu2, rfu3;

        /**
         * Resets numbers to 0 and strings to null; a config cleared this way makes D14 send
         * nothing until its required strings are set again.
         */
        public void Clear() {
            schemeReference = 0;
            issuerReference = 0;
            trmDataPresent = 0;
            targetRSPercent = 0;
            floorLimit = 0;
            rsThreshold = 0;
            maxTargetRSPercent = 0;
            merchantForceOnlineFlag = 0;
            blackListCardSupportFlag = 0;
            fallbackAllowedFlag = 0;
            tacDefault = null;
            tacDenial = null;
            tacOnline = null;
            defaultTDOL = null;
            defaultDDOL = null;
            nextRecord = 0;
            autoSelectApplication = 0;
            countryCode = null;
            currencyCode = null;
            terminalCapacity = null;
            additionalCapacity = null;
            terminalType = null;
            merchantCategoryCode = null;
            terminalCategoryCode = null;
            terminalID = null;
            merchantID = null;
            acquireID = null;
            capkIndex = null;
            pinBypassFlag = null;
            pinTimeout = null;
            pinFormat = null;
            pinScriptNumber = null;
            pinMacroNumber = null;
            pinDevriKey = null;
            pinDevriMacro = null;
            cardStatusDisplay = null;
            termCurExp = 0;
            issAcqFlag = 0;
            noDisplaySupportFlag = 0;
            modifyCandidateListFlag = 0;
            rfu1String = null;
            rfu2String = null;
            rfu3String = null;
            rfu1 = 0;
            rfu2 = 0;
            rfu3 = 0;
        }
    }
}
