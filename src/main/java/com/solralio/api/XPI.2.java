package com.solralio.api;

import android.app.Activity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The delegate fields are static, so a delegate set through any XPI instance is shared by all of
 * them.
 */
public class XPI extends Activity 
{
	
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

	// Set comm data delegates
	public void SetcommDataDel(CommDataDel cDel)
	{
		_commDataDel = cDel;
	}
	
	// Function delegates for comm data 
	public static CommDataDel _commDataDel;
	private static void setcommDataDel(DataPacket data)
	{
		// If no delegate is set, the event is dropped without notice.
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
		public int CompletedBytes;
		public int TotalBytes;
		
		public void Clear()
		{
			CompletedBytes = 0;
			TotalBytes = 0;
		}
		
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
	
	// Set Download bytes
	public void SetDownloadBytesDel(DownloadBytesDel downloadDel)
	{
		_downloadBytesDel = downloadDel;
	}
	
	// Function delegates for download bytes
	public static DownloadBytesDel _downloadBytesDel;
	private static void setDownloadBytesDel(DownloadBytesArgs data)
	{
		if(_downloadBytesDel != null)
		{
			_downloadBytesDel.downloadBytesDel(data);
		}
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
		
	// Set download info delegates
	public void SetDownloadInfoDel(DownloadInfoDel downloadDel)
	{
		_downloadInfoDel = downloadDel;
	}

	// Function delegates for download info
	public static DownloadInfoDel _downloadInfoDel;
	private static void setDownloadInfoDel(String data)
	{
		if(_downloadInfoDel != null)
		{
			_downloadInfoDel.downloadInfoDel(data);
		}
	}
	
	/**
	 * MSR Data
	 *
	 */
	public class MSREventArgs
	{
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
	
	
	public interface MSRDataDel
	{
		/**
		 * This delegate is called when MSR data is available
		 * @param data
		 */
		void msrDataDel(MSREventArgs data);
	}
		
	// Set msr data delegates
	public void SetMsrDataDel(MSRDataDel msrDel)
	{
		_msrDataDel = msrDel;
	}

	// Function delegates for msr data 
	public static MSRDataDel _msrDataDel;
	private static void setMsrDataDel(MSREventArgs data)
	{
		if(_msrDataDel != null)
		{
			_msrDataDel.msrDataDel(data);
		}
	}


	/**
	 * Data packet - used for incoming and outgoing communication
	 *
	 */
	public class DataPacket
	{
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
	

	/// <summary>
	/// Parses the tags and values from TLV data
	/// </summary>
	/// <param name="data">The byte[] with all of the data</param>
	/// <returns>The tags mapped to their values; C2 values are collected in C2Array</returns>
	public HashMap<String, byte[]> processTLV(byte[] data)
	{
		// Input that ends too early does not throw. The tags parsed so far are returned.
		HashMap<String, byte[]> dict = new HashMap<String, byte[]>();
		
		// C2Array is shared and cleared on each call, so it only holds the C2 values of the last
		// parse.
		C2Array.clear();
	    // Get length of data
		int vlen = data.length;
	    int index = 0;
	    // Information for indexing within this data
	    int count, len;
	    String sKey, sValue;
	    byte []bValue = new byte[1];
	    // Tags are one or two bytes. Tags whose hex starts with E (first byte E0-EF) have their
	    // length read, but nothing is skipped, so their content is parsed as further tags.
	    while(index < vlen)
	    {
	    	// Process Key (if the 5 lower bits of the first byte are set, the tag has two bytes)
	    	sKey = "";
	    	sValue = "";
	        // Example: 9F 02 02 12 34 gives key "9F02" with value {12, 34}.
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
		        // 0x81 carries a length of up to 255 in the next byte. 0x82 carries a length of up
		        // to 65535, high byte first.
		        case (byte)0x81:
		        	//Length is specified by the next byte
		        	if(index + 1 >= vlen)
		        		return dict;
					len = (int)(data[index+1]&255);
					index += 2;
		        break;
		        case (byte)0x82:
		        	//Length is specified by bytes 2 & 3
		        	if(index + 2 >= vlen)
		        		return dict;
					len = ((int)(data[index+1]&255))*256+(int)(data[index+2]&255);
					index += 3;
		        break;
		        // A single length byte of 0x80 or more other than 81/82 becomes negative through
		        // the byte cast. Parsing then stops.
		        default:
					//Length is specified by current byte
					len = (int)data[index];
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
	            for(count = 0; count < len; count++)
	            {
	            	bValue[0] = data[index];
	            	sValue += XPI.ToHexString(bValue);
	                index++;
	            }
	            if(sKey.length() > 0)
	            {
		            // C2 values are collected in C2Array
		            if(sKey.toUpperCase().equals("C2"))
		            {
		            	// C2 values are kept in arrival order and may repeat. Any other repeated
		            	// tag overwrites the earlier one in the map.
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
	    byte[] pu8Combined = new byte[0], pu8Value, pu8Tag;
	    String sTag, str;
	    byte[] sValue;
		if(dict != null)
		{
			// The tag order in the output follows HashMap iteration order. Pairs whose tag or
			// value is null are skipped.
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
		            sTag = (String) key.getKey();
		            sValue = (byte[]) key.getValue();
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
			                	// If the first byte lacks the two-byte tag pattern, only that byte
			                	// is written.
			                	pu8Combined = ByteArrayAppend(pu8Combined,pu8Tag[0]);
			                }
			            }
			            else
			            {
			                pu8Combined = ByteArrayAppend(pu8Combined,pu8Tag);
			            }
			            // Convert value to byte[]
			            str = ToASCIIString(sValue,0,sValue.length);
			            // The length is taken after the round trip through the default charset.
			            // The header therefore matches the bytes sent, even if their count has
			            // changed.
			            pu8Value = str.getBytes();
			            // Add length bytes to list
			            // If value length exceeds 255 bytes, use 2 length bytes
			            if (pu8Value.length > 255)
			            {
			                pu8Combined = ByteArrayAppend(pu8Combined,(byte)130); // 0x82: two length bytes follow
			                // The two bytes hold lengths up to 65535. Example: a length of 300 is
			                // written as 82 01 2C.
			                short u16Length = (short)pu8Value.length;
			                pu8Combined = ByteArrayAppend(pu8Combined,(byte)(u16Length >> 8));
			                pu8Combined = ByteArrayAppend(pu8Combined,(byte)u16Length);
			            }
			            // If value length exceeds 127 bytes, use a marker and 1 length byte
			            else if (pu8Value.length > 127)
			            {
			                pu8Combined = ByteArrayAppend(pu8Combined,(byte)129); // 0x81: one length byte follows
			                pu8Combined = ByteArrayAppend(pu8Combined,(byte)pu8Value.length);
			            }
			            // Otherwise, use 1 length byte
			            else
			            {
			                pu8Combined = ByteArrayAppend(pu8Combined,(byte)pu8Value.length);
			            }
			            // Add value bytes to list
			            pu8Combined = ByteArrayAppend(pu8Combined,pu8Value);
		            }
		        }
		    }
		}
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
	    // Tags only, with no lengths or values. The two-byte rule is the same as in EncodeTags.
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
	// BLUETOOTH SERVICE
    // Member object for the chat services
    private BluetoothChatService mChatService = null;

	public void sendMessage(String message)
	{
		// The bytes come from the platform default charset.
		sendMessage(message.getBytes());
	}
	/**
	 * If there is no chat service, nothing is sent and no message is reported. Empty arrays are
	 * never written.
	 */
	public void sendMessage(byte[] message)
	{
        // Check that we're actually connected before trying anything (state 3: connected)
        if (mChatService != null && mChatService.getState() != 3)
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
	
    public boolean bypassParsing = false;
    private boolean dontBlockAll;
    private boolean dontBlock;
    /**
     * true sets both flags, so every later command takes the short wait.
     */
    public void noBlockingAllCommands(boolean value)
    {
    	dontBlockAll = value;
    	dontBlock = value;
    }
    public void noBlockingNextCommand(boolean value)
    {
    	dontBlock = value;
    }
	
	// DIAGNOSTIC
	public int responseCode;
	public Object lockCode;
	public String currentCommand;
	public int lastChannel = 0;
	boolean waitingForResponse = false;
	private int myLockCode;
	public int diagnosticInfo()
	{return S95();}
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
	public int _11(int uTimeOut)
	{
		currentCommand = "_11";
		waitingForResponse = true;
		sendDataLRC("11",2);
		myLockCode = 3000;
		return returnResponseCode(false);
	}

	/**
	 * The timeout is normally 3000 ms, or 300 ms for commands that expect no reply or are not
	 * blocked. It is reset to 31000 afterwards.
	 */
	public int returnResponseCode(boolean returnImmediately)
	{
		// If bypassParsing, don't wait for a response code from the device
		if(bypassParsing || !waitingForResponse)
		{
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
				// With both flags set, every call takes the 300 ms path. With dontBlock false,
				// this call waits in full and the calls after it take the short path.
				dontBlock = true;
			}
			// There is another command
			else
			{
				responseCode = 0;
				myLockCode = 300;
			}
		}
		// If dontBlockAll is no longer true, then reset and don't wait for response again
		else if(dontBlock)
		{
			// Without dontBlockAll, noBlockingNextCommand(true) affects only one call, because the
			// flag is cleared here.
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
					// The 0 set above is overwritten here. It is returned only when
					// returnImmediately is true. If nothing sets responseCode before the timeout,
					// -3 is returned.
					responseCode = -3;
					// lockCode must be non-null before any command waits, since synchronizing on
					// null throws NullPointerException. The wait ends early only through notify on
					// lockCode.
					lockCode.wait(myLockCode);
					myLockCode = 31000;
				}
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
		}
		myLockCode = 31000;
		// Sleep for 300 ms before returning the response code
		try
		{
			// Every command return is delayed by a further 300 ms.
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
	public int G01()
	{
		currentCommand = "G01";
		waitingForResponse = false;
		// G01, G02, G04 to G07 send on channel 5 and return 0 without waiting or checking for a
		// reply.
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
    public boolean keypadStateON;
    public boolean queryKeypadState()
    {return G13();}
    public boolean G13()
    {
    	// Cleared first, so false is returned unless the flag is set true during the wait.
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
	public int G08()
	{
		currentCommand = "G08";
		waitingForResponse = true;
		sendDataLRC("G08",5);
		myLockCode = 3000;
		return returnResponseCode(false);
	}
    public boolean hostPowerMode;
	public int queryPowerMode()
	{return G09();}
	public int G09()
	{
		// Cleared first, so it stays false unless set during the wait.
		hostPowerMode = false;
		currentCommand = "G09";
		waitingForResponse = true;
		sendDataLRC("G09",5);
		myLockCode = 3000;
		return returnResponseCode(false);
	}
	public int querySoftwareVersion()
	{return G00();}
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
	public int G10()
	{
		currentCommand = "G10";
		waitingForResponse = false;
		sendDataLRC("G10",5);
		myLockCode = 3000;
		// This command waits only 300 ms because waitingForResponse is false. The Q4x commands
		// below do the same.
		return returnResponseCode(false);
	}

	// MSR
	public int enableMSR()
	{return Q40();}
	public int Q40()
	{
		currentCommand = "Q40";
		waitingForResponse = false;
		// MSR, EMV and diagnostic commands go on channel 2. The G commands use channel 5.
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
	public int C18(int uFloorLimit, int uThresh, int uTarget, int uPercent)
	{
		currentCommand = "C18";
		waitingForResponse = true;
		// The fields are zero-padded to 18, 18, 6 and 6 digits. Example: a floor limit of 5000
		// becomes "000000000000005000".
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
	    // Tags longer than four characters are neither cut nor rejected.
	    sb.append(sTag);
	    
	    // Pad the value length to three digits
	    if(sValue.length < 10)
	    	sb.append("00");
	    else if(sValue.length < 100)
	    	sb.append("0");
	    
	    // Lengths of 1000 or more give four digits. Example: tag "9F02" with 6 bytes gives
	    // "9F02006" followed by the value text.
	    sb.append(String.valueOf(sValue.length));
	    
		sb.append(byteToString(sValue));
		
		sendDataLRC(sb.toString(),2);
		myLockCode = 3000;
		return returnResponseCode(false);
	}
	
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
			// Entries follow HashMap iteration order, not insertion order. A null value throws
			// NullPointerException.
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
			// Every send blocks the calling thread for 100 ms first.
			Thread.sleep(100);
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		// The channel switch "=<channel>" is sent as its own message, only when the channel
		// differs from the previous send.
		if(u8Channel != lastChannel)
		{sendMessage("=" + String.valueOf(u8Channel));lastChannel = u8Channel;}
		
		// The first send also sets lastInputChannel, as long as nothing else has set it.
		if(lastInputChannel == 0)
			lastInputChannel = lastChannel;
		
		// Initialize local variables
	    int iIndex, iSTX = 0;
	    int iLen = pu8Data.length;
	    byte u8LRC = 0;
	    // The frame is the data plus 3 bytes: STX, ETX and LRC.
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
	        if(pu8Data[iIndex] == 61) u8EqualCount++;
	    }
	    // Populate ETX byte
	    // Populate LRC byte
	    pu8Msg[iSTX + iIndex + 1] = 3;
	    // The LRC is the XOR of the data bytes and then ETX; STX is not part of it. For "G01" (47
	    // 30 31): 47^30^31 = 46, and 46^03 = 45, so the frame is 02 47 30 31 03 45.
	    pu8Msg[iSTX + iIndex + 2] = (byte)(u8LRC ^= 3);
	    int offset = 0;
	    // Send packet to be sent over channel
	    if(u8EqualCount > 0)
	    {
	    offset = 0;
	    // A '=' also starts the channel switch sent above, so each '=' byte (61) is sent twice.
	    // This array holds one extra byte per '=' counted in the data.
	    byte[] adjustedMessage = new byte[pu8Msg.length+u8EqualCount];
	    for(int x = 0; x < adjustedMessage.length; x++)
	    {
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
	 * The same LRC rule as sendDataLRC. Pass the payload without STX and ETX.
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
	 * Returns null for a bad size or an LRC mismatch. Returns the input unchanged if it is shorter
	 * than 3 bytes or if neither STX nor ETX is found where expected.
	 */
	public static byte[] validatedData(byte[] data, int actualSize)
	{
		byte[] newData;
		if(data.length >= 3)
		{
			// Used to indicate whether or not an ACK character exists
			int offset = 0;
			// If the first byte is an ACK
			if(data[0] == 6)
				offset = 1;

			if(actualSize > data.length || actualSize < 3 + offset)
				return null;

			// STX at the start or ETX before the LRC
			if(data[0 + offset] == 2 || data[data.length - 2] == 3)
			{
				// Example: 06 02 41 42 03 LRC with actualSize 6 and an ACK gives a payload length
				// of 6-3-1 = 2 (41 42).
				int length = (actualSize- 3) - (offset);
				newData = new byte[length];
				// Copy the payload after STX; the last two bytes are ETX and LRC
				for(int x = offset; x < actualSize - 3; x++)
				{
					newData[x - offset] = data[x+1];
				}
				// The check uses the same rule as calculateLRC: the payload XORed, then ETX.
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
			return combineByte(b1,b2);
	}

	private byte[] ByteArrayAppend(byte[] b1, byte b)
	{
		byte[] rb = new byte[1];
		rb[0] = b;
			return combineByte(b1,rb);
	}
	private byte[] ByteArrayAppend(byte[] b1, int b)
	{
		byte[] rb = new byte[1];
		rb[0] = (byte)b;
		return combineByte(b1,rb);
	}
	private byte[] combineByte(byte[] b1, String b2)
	{
		return combineByte(b1,b2.getBytes());
	}
	private byte[] combineByte(String b1, byte[] b2)
	{
		return combineByte(b1.getBytes(),b2);
	}
	private byte[] combineByte(byte[] b1, byte[] b2)
	{
		 // Builds a new array and leaves both inputs unchanged. Each append copies the whole
		 // buffer.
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

	public static byte[] FromHexString(String pString)
	{		
		int len = pString.length();
		if(len%2 ==1)
		{
			// An odd-length string gets a leading zero: "ABC" gives {0A, BC}. Non-hex characters
			// are not rejected; Character.digit returns -1 for them.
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
	public static byte[] FromASCIIString(String pString)
	{
		if(pString.length() == 0)
		{
			return new byte[0];
		}
		return pString.getBytes();
	}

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
		// Always two uppercase digits per byte: {0A, FF} gives "0AFF". Null and empty input give
		// "".
		return ret.toString().toUpperCase();
	}
	
	public static String ToASCIIString(byte[] pData, int pStartIndex, int pDataLength)
	{
		if (pData == null)
		      return "";
		if (pData.length == 0)
		      return "";
		byte[] newByte = new byte[pDataLength];
		for(int x = pStartIndex; x < pDataLength; x++)
		{
			newByte[x-pStartIndex] = pData[x];
		}
		// Decoded with the platform default charset.
		return new String(newByte);
	}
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

		if (pString.length() == 0)
		      return "";
		byte[] convert = FromHexString(pString);
		return new String(convert);
	}

	public int lastInputChannel = 0;
	public ArrayList<byte[]> C2Array = new ArrayList<byte[]>();


}
