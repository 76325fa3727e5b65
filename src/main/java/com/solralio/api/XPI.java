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

/*****************************************************************************
 * XPI Class:  Interface class to communciate with Solralio payment devices
 ****************************************************************************/

public class XPI extends Activity {

	// Exception Codes
	public static final int Error_None = 0;
	public static final int Error_Parameters = -1;
	public static final int Error_Write = -2;
	public static final int Error_FrameworkTimeout = -3;
	public static final int Error_BadResponse = -4;
	public static final int Error_BadData = -5;
	public static final int Error_NoResponse = -6;
	
	// Bluetooth Codes
	public static final int MESSAGE_OK = 0;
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
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";
	/**
	 * These flags are static, so they are shared by every XPI instance and reflect the most recent
	 * connection activity of any of them.
	 */
	public static boolean BT_Available = false;
	public static boolean BT_On = false;
	public static boolean BT_Initialized = false;
	public static boolean BT_Connected = false;
	
	/**
	 * The delegates are static: setting one replaces it for every instance.
	 */
	public static CommDataDel _commDataDel;
	public static DownloadInfoDel _downloadInfoDel;
	public static MSRDataDel _msrDataDel;
	public static DownloadBytesDel _downloadBytesDel;	
	
	/**
	 * ASCII ACK (6) and NAK (21) control bytes.
	 */
	public static byte[] ackS = {06};
	public static byte[] nakS = {21};
	
	public byte[] getEMVTagResponse;
	private StringBuffer mOutStringBuffer;   

	private String SDKVer = "1.0.52";	 
	private String _btName = "";
	
    private final String TAG = "XPI";
    private final boolean D = true;
	
	ReadBuffer recvBuffer = new ReadBuffer();
	private boolean gotData = false;
	private boolean dontBlock = false;
	private boolean dontBlockAll = false;
	
	public Object lockCode = new Object();	
	public int lastChannel = 0;
	public int lastInputChannel = 0;
	
	public String currentCommand = "";
	public byte[] ack = {06};
	public byte[] nak = {21}; 
	boolean newPacket = false;
	int lastLRC = 0;
	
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
	public String sStringResponse = "";
	int uTimeout = 15;
	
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
 
    public ArrayList<byte[]> C2Array = new ArrayList<byte[]>();
      
    // The Handler that gets information back from the BluetoothChatService
    private final Handler mHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    			case MESSAGE_STATE_CHANGE:
    				Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
    				switch (msg.arg1) {
    					// Connected: the link is probed by sending a request and checking back
    					// after 500 ms. gotData is cleared and the timer started before the write,
    					// so the check covers the reply to this request. The 500 ms sleep blocks
    					// the thread that runs this handler.
    					case 3:	// connected
    					    if (mChatService != null) {
    					    	setDownloadInfoDel("Bluetooth Connected");
    					    	try {Thread.sleep(500);} catch (Exception w) {}
    					    	String s = "=o2=o4=o5";			    	
    							gotData = false;
    							// check the link once the delay (mS) has passed
    					    	new timerThread().execute(500);
    					    	mChatService.write(s.getBytes());
    							// Set right after the write, and before the handler delivers the
    							// matching MESSAGE_WRITE. That packet is therefore reported on
    							// channel 0.
    							lastChannel = 0;
    					    }
    						break;
    					case 2:	// connecting
    						setDownloadInfoDel("Bluetooth Connecting...");
    						break;
    					case 1:	// listen
    					case 0:	// none
    						// Both listen and none count as disconnected.
    						BT_Connected = false;
    						setDownloadInfoDel("Bluetooth Disconnected");
    						break;
    				}
    				break;

				case MESSAGE_WRITE:
					newPacket = true;
					byte[] writeBuf = (byte[]) msg.obj;
					DataPacket dp = new XPI.DataPacket();
					dp.IsTransmit = false;
					dp.Data = writeBuf;
					// The channel is read when this message is handled, not when the bytes were
					// written. A change to lastChannel in between relabels the packet.
					dp.Channel = lastChannel;
					setcommDataDel(dp);
					break;
	    			
    			case MESSAGE_READ:
    				ReadBuffer recv = (ReadBuffer) msg.obj;  
    				byte[] readBuf = recv.buffer;
    				gotData = true;
    				// Any received data counts as proof of a live link, whatever the timer later
    				// finds.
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
    
    private int myLockCode = 31000;
    public double currentSurcharge = 0.0;
    
    private class timerThread extends AsyncTask<Integer, Void, String> {
		/**
		 * Sleeps for the given number of milliseconds. An interruption just ends the wait early.
		 */
		protected String doInBackground(Integer... args) {
			try { 
				Thread.sleep(args[0]); 
			}
			catch (Exception e) {} 
            String aResult = "";
            return(aResult);
		}

	    @Override
	    protected void onPostExecute(String result) {
			if (mChatService != null) {
				if (mChatService.isConnected()) {				
					XPI.BT_Connected = true;   // so we know we are really connected
				}
				else {
					stopBTConnection();
					XPI.BT_Connected = false;
				}
			} else {
				XPI.BT_Connected = false;				
			}
	    }
	 }  
	
	public class DataPacket {	
		public byte[] Data;
		public boolean IsTransmit;
		public int Channel;
		
		public void Clear(){
			Data = null;
			IsTransmit = false;
			Channel = 0;
		}
	}
    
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
    
    public class VFIDataEntry {    	
    	public int amountConfirmed;
    	public int accountSelected;
    	public int cashbackSelected;
    	public String cashbackAmount;
    	public int tipSelected;
    	public String tipAmount;
    	public int surchargeSelected;
    	public String surchargeAmount;
    	public String serialNumber;
    	public String pinBlock;

    	public void Clear(){    	
	    	 tipAmount = null;
	    	 cashbackAmount = null;
	    	 surchargeAmount = null;
	    	 serialNumber = null;
	    	 pinBlock = null;
	    	 // Selections reset to -1 rather than 0, so a cleared entry can be told apart from a 0
	    	 // result.
	    	 amountConfirmed = -1;
	    	 accountSelected = -1;
	    	 cashbackSelected = -1;
	    	 tipSelected = -1;
	    	 surchargeSelected = -1;	    	 
    	}
    }
    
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

    public class VFIEMVCompletionData {    	
    	public HashMap<String, byte[]> emvTags;
    	
    	public void Clear(){
    		emvTags = null;
    	}

    }
    
    public class VFIEMVAuthorization {
    	public int pinSuccessful;
    	public HashMap<String, byte[]> emvTags;
    	
    	public void Clear(){
    		pinSuccessful = 0;
    		emvTags = null;
    	}    	
    }
    
    public class VFIEMVTags {    	
    	public HashMap<String, byte[]> emvTags;
    	public void Clear(){
    		emvTags = null;
    	}
    }
    
    public class VFICardData {    	
    	public String AID;
    	public String appPreferredName;
    	public String appLabel;
    	public String serviceCode;
    	public String cardHolderName;
    	public byte[] track1;
    	public byte[] track2;
    	public byte[] track3;
    	public String accountNumber;
    	public String expiryDate;
    	public HashMap<String, byte[]> emvTags;
    	public boolean isTapped;
    	
    	public void Clear(){
    		AID  = null;
        	appPreferredName  = null;
        	appLabel  = null;
        	serviceCode  = null;
        	cardHolderName  = null;
        	track1  = null;
        	track2  = null;
        	track3  = null;
        	accountNumber  = null;
        	expiryDate  = null;
        	emvTags  = null;
        	isTapped = false;
    	}
    }
    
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
    
    public XPI() {
    	checkBTConnection();
    }
    
    public XPI(String BTName) {
    	_btName = BTName;
    	checkBTConnection();
    }

    public void stopBTConnection() {
    	if (mChatService != null)
    		mChatService.stop();
    	// Cleared even after stop, so later calls know to rebuild the service.
    	mChatService = null;
    }
    
    public void startBTConnection(BluetoothDevice device) {
    	if (mChatService != null) {
    		mChatService.connect(device,this);
    	}
    	else
    		checkBTConnection();    	
    }

    public void startBTConnection(String mac) {
    	// mBluetoothAdapter is always set when mChatService exists, because checkBTConnection
    	// creates the service only after finding an adapter. getRemoteDevice throws
    	// IllegalArgumentException for a malformed address.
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

    public void connectToPairedDevice() {
    	if (BT_On) {
    		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();                
    		if (pairedDevices.size() != 0) {  
    			Object mCtr[] = pairedDevices.toArray();  
    			for(int temp = 0; temp < pairedDevices.size(); temp++){  
    			  BluetoothDevice mdevice ;  
    			  mdevice = (BluetoothDevice)  mCtr[temp];  
    			  // Connects to the first bonded device whose name starts with _btName, or with
    			  // one of the default prefixes when _btName is empty. The bonded set has no
    			  // defined order, so with several matches the choice is arbitrary.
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
     * Copies len bytes starting at offset s, e.g. ({1,2,3,4}, 1, 2) gives {2,3}. It throws if s +
     * len exceeds the array or if len is negative.
     */
    public byte[] trimByte(byte[] bytes, int s, int len) {
    	byte[] newB=new byte[len];
    	for (int x=0;x<len;x++)
    		newB[x]=bytes[x+s];
    	
    	return(newB);
    }
    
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
     * The separator code is cast to char and compared with chars made by byteToString, so only
     * codes below 0x80 match bytes directly. Empty or null input gives {""}.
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
     * The separator must not be empty: indexOf("") matches at 0 every time, so the loop would
     * never end. The result always has at least one element. Adjacent or trailing separators yield
     * empty strings, e.g. "a|b|" gives {"a","b",""}. Each piece is printed to stdout.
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
     * Does nothing while a service exists. With no adapter it returns and leaves BT_Available
     * false. BT_On is only ever set here, never cleared. A new service immediately tries a
     * paired-device connection.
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

	public void sendDataLRC(String command, int channel) {
		// getBytes uses the platform default charset, which is UTF-8 on Android. Non-ASCII text
		// therefore grows beyond one byte per char.
		byte[] cmd = command.getBytes();
		sendDataLRC(cmd, channel);
	}
   
    public class MSREventArgs { 
    	public String PAN;
    	public String Month;
    	public String Track1;
    	public String Year;
    	public String Track2;
    	 
		public void Clear(){
	    	PAN = null; 
	    	Month = null;
	    	Track1 = null;
	    	Year = null;
	    	Track2 = null;
		}
    }
    
    public interface CommDataDel {        
        void commDataDel(DataPacket data);
    }
    
    public interface DownloadInfoDel {        
        void downloadInfoDel(String info);
    }
    
    // MagStrip MSR Delegate Interface
    public interface MSRDataDel {        
        void msrDataDel(MSREventArgs data);
    }
 
    // Download XPI Bytes Interface
    public interface DownloadBytesDel {        
        void downloadBytesDel(DownloadBytesArgs data);
    }
}
