/*
 * Wraps a card and PIN device, reached through an XPI object, behind string-array requests, and
 * delivers every outcome as an event to registered listeners. Each public request runs on the
 * caller's thread. It checks that the link is open and parses its arguments into instance fields.
 * It then either calls XPI directly or starts a CommandThread tagged with a command key, while the
 * Process methods make the blocking XPI call and turn its integer result into a message string.
 * Results travel through RaiseCallback, which appends to eventQueue and wakes the ReadThread, and
 * fireEvent hands the queue to every listener. Open must succeed, as ProcessOpen decides by
 * polling XPI.BT_Connected, before any device request does anything, and Close tears the link and
 * the reader thread down again.
 */
package com.zalvidor.rhoelements.plugins;

import android.util.Log;

import com.zalvidor.rhoelements.Common;
import com.zalvidor.rhoelements.LogEntry;
import com.solralio.api.XPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as both the request front end and the sink for XPI notifications: Open registers this
 * instance as the XPI traffic callback and the download-status callback.
 */
public class MPM implements XPI.CommDataDel, XPI.DownloadInfoDel {

	/**
	 * Static, so shared by every MPM instance. The error and not-open paths set it to true just
	 * before queuing their last event, while readThread is still set.
	 */
	static boolean StopthreadAfterFiringEvent = false;
	/**
	 * Created by Open, or by Close when not open, and set back to null on failed opens and
	 * completed closes. RaiseCallback drops every event while it is null, so the last callback of
	 * a path must come before the null assignment.
	 */
	ReadThread readThread              = null;
	/**
	 * Replaced on each Open with a matching pass code and cleared only by a completed close. A
	 * non-null value at Open time means no completed close has run since it was created.
	 */
	private XPI myXPI = null;
	private String CrLf = "\n";
	/**
	 * A fresh list on each Open and on a Close while not open. RaiseCallback appends to it and
	 * fireEvent drains it, both under this object's monitor.
	 */
	ArrayList<MPMEventData> eventQueue = null;
	/**
	 * Set true only by ProcessOpen and false only by ProcessClose. Every device request checks it
	 * and returns without sending any event when it is false.
	 */
	boolean opened = false;
	/**
	 * The fields from here down hold one request's parsed arguments until the matching Process
	 * method reads them. There is a single set per request kind, so a new request of the same kind
	 * replaces them.
	 */
	String menuChoice1, menuChoice2, menuChoice3;
	String menuMsgLine1, menuMsgLine2;
	double dGetCardDataAmount, dGetCardDataOtherAmount;
	int iReadMode;
	double dDataEntryRequestAmount; int iDataEntryRequestLangCode; boolean bDataEntryRequestTip, bDataEntryRequestCashback; double dDataEntryRequestSurcharge;
    String sRemoveCardMsg1, sRemoveCardMsg2;
    String macData = "";
    String sValidateMACMACBlock, sValidateMACTPKKey, sValidateMACTAKKey, sValidateMACMACData, sValidateMACMsg1, sValidateMACMsg2;
    int iValidateMACLangCode;
    String[] sGetEMVTagsTags;
    String[] sSetEMVTagsTags, sSetEMVTagsValues;
    int iCompleteOnlineEMVHostDecision; boolean bCompleteOnlineEMVDisplayResults; HashMap<String, byte[]> hCompleteOnlineEMVTags;
    int AuthorizeCardAmount, AuthorizeCardOtherAmount, AuthorizeCardMerchantDecision; boolean AuthorizeCardDisplayResult, AuthorizeCardPinTryExceedStatus, AuthorizeCardDisplayAmount, AuthorizeCardDisplayAppExpired; String[] AuthorizeCardTags;
	String sGetPINBlockFirstMsg, sGetPINBlockSecondMsg, sGetPINBlockAccountNumber;
	int iGetPINBlockMinPINLength, iGetPINBlockMaxPINLength; boolean bGetPINBlockAllowEmptyPIN;
	String menuChoice4 = "";
	String menuChoice = "";
	String sGetPINBlockProcessingMsg = "";
	String sDisplayMessageAndWaitForKeyLine1, sDisplayMessageAndWaitForKeyLine2, sDisplayMessageAndWaitForKeyLine3,sDisplayMessageAndWaitForKeyLine4 = "";
	String sDisplayMessageAndGetInputMsg1, sDisplayMessageAndGetInputMsg2;
	/**
	 * True from the start of a Close on an open link until ProcessClose finishes, whether that
	 * close succeeds or fails. Close does nothing while it is set, and Open clears it.
	 */
	boolean bIsClosing = false;
	String MPM_SDK_Version = "1.6.2";
	/**
	 * The number of one-second polls that ProcessOpen and ProcessClose each make, so each waits at
	 * most about 10 seconds for XPI.BT_Connected to change.
	 */
	int iBTConnectionCheckTimeout = 10;//In Seconds
	/**
	 * Compared, ignoring case, with the first Open argument. Only a match lets Open create the XPI
	 * connection.
	 */
	String PASS_CODE = "YOUR-MPM-PASS-CODE";
	
	/**
	 * Plugin-level error codes, all negative and sent as "Error=<code>". Device failures use the
	 * same Error= prefix with XPI's own result code instead.
	 */
	final int ERR_INCORRECT_PASSCODE = -1000;
	final int ERR_OPEN_FAILED = -1001;
	final int ERR_CLOSE_FAILED = -1002;
	final int ERR_INVALID_PARAMETER = -1003;
	final int ERR_ALREADY_OPEN = -1004;
	
	/**
	 * Logs each download-status message from XPI at level 4. For messages starting with "Bluetooth
	 * Connected" it also logs the static XPI.BT_Connected flag, the same flag that ProcessOpen and
	 * ProcessClose poll.
	 */
	@Override
	public void downloadInfoDel(String message) {
		Common.logger.add(new LogEntry(4, "downloadInfoDel - " + message));
		if(message.startsWith("Bluetooth Connected"))
		{
			Common.logger.add(new LogEntry(4, "downloadInfoDel - BT_Connected = " + XPI.BT_Connected));
		}
	}

	/**
	 * Logs one entry per XPI data packet with its channel, a direction label and the payload
	 * length only, never the bytes. It is synchronized, so entries from concurrent packets are
	 * built one at a time, and any exception is logged at level 1 instead of propagating back into
	 * XPI.
	 */
	@Override
	public synchronized void commDataDel(XPI.DataPacket data) {
		try
        {
            StringBuilder sb = new StringBuilder();
            // IsTransmit true is labelled "Data Received" and false "Data Sent". The two branches
            // differ only in that label.
            if (data.IsTransmit)
            {
                sb.append(String.valueOf(data.Channel) + ": Data Received-" + CrLf);
                if (data != null)
                {
                    sb.append("Length: [" + data.Data.length + "]");
                    sb.append(CrLf);
                }
                sb.append(CrLf);
                Common.logger.add(new LogEntry(4, sb.toString()));
            }
            else
            {
                sb.append(String.valueOf(data.Channel) + ": Data Sent-" + CrLf);
                if (data != null)
                {
                    sb.append("Length: [" + data.Data.length + "]");
                    sb.append(CrLf);
                }
                sb.append(CrLf);
                Common.logger.add(new LogEntry(4, sb.toString() ));
            }
        }
        catch (Exception e)
        {
        	Common.logger.add(new LogEntry(1, "commDataDel - " + e.getMessage() ));
        }
	}

	/**
	 * Only the listener list is created here. eventQueue stays null until Open or Close builds it.
	 */
	public MPM() {
		_listeners = new ArrayList<MPMEventClassListener>();
	}

	private List<MPMEventClassListener> _listeners;
	/**
	 * Synchronized with fireEvent, so a listener added during delivery waits until the current
	 * drain ends. The ArrayList does not filter duplicates, so adding the same listener twice
	 * delivers every event to it twice.
	 */
	public synchronized void addEventListener(MPMEventClassListener listener)  {
		_listeners.add(listener);
	}

	/**
	 * List.remove drops only the first matching entry, so a listener added twice needs two
	 * removals.
	 */
	public synchronized void removeEventListener(MPMEventClassListener listener)   {
		_listeners.remove(listener);
	}

	/**
	 * Runs under the same monitor as RaiseCallback, so no event can be queued mid-delivery. With
	 * no listeners registered, the queue is still cleared and its events are lost. A listener that
	 * throws ends the loop before the clear.
	 */
	public synchronized void fireEvent() {
		// Every listener receives each queued event; the queue is emptied once all have it.
		Iterator<MPMEventClassListener> i = _listeners.iterator();
		while(i.hasNext())  {

			MPMEventClassListener mpmEventClassListener = i.next();	
			Iterator<MPMEventData> j = eventQueue.iterator();
			while(j.hasNext())
			{
				mpmEventClassListener.handleMPMEventClassEvent(j.next());
			}
		}
		eventQueue.clear();
	}

	// BEGIN XPI Requests from UI Thread

	public void Open(String[] parameters) {
		// Open replies only through events named "open". It sends an immediate error for an
		// already open link, a missing argument or a wrong pass code. Otherwise the reply comes
		// later, from the "open" command.
		Common.logger.add(new LogEntry(4, "Entering open"));

		if(opened)
		{
			RaiseCallback("Error=" + ERR_ALREADY_OPEN, "open");
			Common.logger.add(new LogEntry(1, "Already open"));
		}
		else
		{
			Common.logger.add(new LogEntry(4, "MPM SDK Version = " + MPM_SDK_Version));

			// Each attempt gets a fresh queue and, if none is running, a reader thread, so the
			// error replies below still have somewhere to go.
			eventQueue = new ArrayList<MPMEventData>();
			if (readThread == null) {
				readThread = new ReadThread(this);				
				readThread.stopReaderThread = false;
				readThread.start();
			}

			/**
			 * Handle a missing pass code
			 **/
			if(parameters.length < 1) {
				// Pauses, sets the stop flag, queues the error while readThread is still set,
				// pauses again, then drops the thread reference. RaiseCallback discards anything
				// raised after readThread becomes null.
				try {
					Thread.sleep(100);
				}
				catch (InterruptedException e){
					Common.logger.add(new LogEntry(1, "Exception while sleep: " + e.getMessage()));
				}

				StopthreadAfterFiringEvent = true;
				Common.logger.add(new LogEntry(0, "Invalid port value"));
				RaiseCallback("Error=" + ERR_INVALID_PARAMETER, "open");

				try {
					Thread.sleep(100);
				}
				catch (InterruptedException e){
					Common.logger.add(new LogEntry(1, "Exception while sleep: " + e.getMessage()));
				}

				readThread = null;
			}
			else if(!parameters[0].equalsIgnoreCase(PASS_CODE))
			{
				// A wrong pass code goes through the same pause, flag, reply and release sequence
				// as a missing one, but reports ERR_INCORRECT_PASSCODE. Because the comparison
				// uses equalsIgnoreCase, a difference in case alone does not fail the check.
				try {
					Thread.sleep(100);
				}
				catch (InterruptedException e){
					Common.logger.add(new LogEntry(1, "Exception while sleep: " + e.getMessage()));
				}

				StopthreadAfterFiringEvent = true;
				RaiseCallback("Error=" + ERR_INCORRECT_PASSCODE, "open");

				try {
					Thread.sleep(100);
				}
				catch (InterruptedException e){
					Common.logger.add(new LogEntry(1, "Exception while sleep: " + e.getMessage()));
				}

				readThread = null;
			}
			else
			{
				// A leftover XPI object means no completed close has cleared it, so its connection
				// is stopped before a new object replaces it.
				if(myXPI == null)
				{
					Common.logger.add(new LogEntry(4, "XPI object is null"));
					myXPI = new XPI();	
				}
				else
				{
					Common.logger.add(new LogEntry(4, "open - Last attempt to open failed. So trying again"));
					myXPI.stopBTConnection();
					myXPI = new XPI();

				}

				// Both callbacks point at this instance before the command thread starts, so
				// traffic and status messages from the new XPI are logged from the beginning.
				myXPI.SetcommDataDel(this);
				myXPI.SetDownloadInfoDel(this);		    

				Common.logger.add(new LogEntry(4, "BT_Connected = " + XPI.BT_Connected));
				// Clearing bIsClosing here means a Close issued after this Open is not ignored.
				bIsClosing = false;
				// The connection wait runs on a separate CommandThread tagged "open", so Open
				// itself returns without waiting for the link.
				Thread commandThread = new CommandThread(this,"open");
				commandThread.start();	
			}
		}
	}

	/**
	 * Calls XPI on the caller's thread and sends one "promptmessage" event: "Success" for result
	 * 0, otherwise "Error=<result>". PromptMessage also routes here when it is not waiting for a
	 * key.
	 */
	public void DisplayMessages(String line1, String line2, String line3, String line4) {
		if (opened) {
			Common.logger.add(new LogEntry(4, "Before myXPI.displayMessages"));			
			int m_Response = myXPI.displayMessages(line1, line2, line3, line4);
			Common.logger.add(new LogEntry(4, "After myXPI.displayMessages. Response=" + m_Response));			
			if (m_Response == 0) {
				RaiseCallback("Success", "promptmessage");
			} else {
				RaiseCallback("Error=" + m_Response, "promptmessage");
			}			
		}
	}


	/**
	 * A direct XPI call with one event named "enablekeypad", and no event at all when the link is
	 * not open.
	 */
	public void EnableKeyPad() {
		if (opened) {
			Common.logger.add(new LogEntry(4, "Before myXPI.enableKeypad"));			
			int m_Response = myXPI.enableKeypad();
			Log.d("MOTO_MPM_PLUGIN","Inside MPM.EnableKeyPad. Response=" + m_Response);				
			if (m_Response == 0) {
				RaiseCallback("Success", "enablekeypad");
			} else {
				RaiseCallback("Error=" + m_Response, "enablekeypad");
			}			
		}
	}

	/**
	 * Follows the same direct-call pattern as EnableKeyPad, reporting under "disablekeypad".
	 */
	public void DisableKeyPad() {
		if (opened) {
			Log.d("MOTO_MPM_PLUGIN","Inside MPM.DisableKeyPad");
			int m_Response = myXPI.disableKeypad();				
			Log.d("MOTO_MPM_PLUGIN","Inside MPM.DisableKeyPad. Response=" + m_Response);				
			if (m_Response == 0) {
				RaiseCallback("Success", "disablekeypad");
			} else {
				RaiseCallback("Error=" + m_Response, "disablekeypad");
			}			
		}
	}

	/**
	 * Follows the same direct-call pattern, reporting under "enablekeybeep".
	 */
	public void EnableKeyBeep() {
		if (opened) {
			Log.d("MOTO_MPM_PLUGIN","Inside MPM.EnableKeyBeep");
			int m_Response = myXPI.enableKeyBeep();				
			Log.d("MOTO_MPM_PLUGIN","Inside MPM.EnableKeyBeep. Response=" + m_Response);				
			if (m_Response == 0) {
				RaiseCallback("Success", "enablekeybeep");
			} else {
				RaiseCallback("Error=" + m_Response, "enablekeybeep");
			}			
		}
	}

	/**
	 * Follows the same direct-call pattern, reporting under "disablekeybeep".
	 */
	public void DisableKeyBeep() {
		if (opened) {
			Log.d("MOTO_MPM_PLUGIN","Inside MPM.DisableKeyBeep");
			int m_Response = myXPI.disableKeyBeep();				
			Log.d("MOTO_MPM_PLUGIN","Inside MPM.DisableKeyBeep. Response=" + m_Response);				
			if (m_Response == 0) {
				RaiseCallback("Success", "disablekeybeep");
			} else {
				RaiseCallback("Error=" + m_Response, "disablekeybeep");
			}			
		}
	}

	/**
	 * Needs exactly five arguments: four text lines and a wait flag. After trimming, the flag must
	 * read "true" or "false" in any case, because Boolean.parseBoolean alone would turn "yes" into
	 * false instead of rejecting it.
	 */
	public void PromptMessage(String[] parameters) {
		if (opened) {
			if (parameters.length == 5)	{
				String strWaitForOk = parameters[4].trim();
				boolean bWaitForOk;
				if(strWaitForOk.equalsIgnoreCase("true") || strWaitForOk.equalsIgnoreCase("false")){
					bWaitForOk = Boolean.parseBoolean(strWaitForOk);

					menuChoice1 = parameters[0];
					menuChoice2 = parameters[1];
					menuChoice3 = parameters[2];
					menuChoice4 = parameters[3];
					// With the wait flag set, the lines are kept in the menuChoice fields for the
					// command thread. Without it, they are shown at once with a single reply.
					if (bWaitForOk == true)
					{
						Thread commandThread = new CommandThread(this, "promptmessage");
						commandThread.start();
					}
					else
					{
						DisplayMessages(menuChoice1, menuChoice2, menuChoice3, menuChoice4);
					}
				}
				else
				{
					RaiseCallback("Error=" + ERR_INVALID_PARAMETER, "promptmessage");
				}
			}
			else
			{
				RaiseCallback("Error=" + ERR_INVALID_PARAMETER, "promptmessage");
			}
		}
	}

	/**
	 * Takes up to two message lines followed by up to four choices, and fills every slot not
	 * supplied with an empty string. For example, three arguments give both lines and choice one,
	 * with choices two to four blank.
	 */
	public void MenuChoiceSelection(String[] menuChoices) {
		if (opened) {
			if (menuChoices.length == 6) {
				menuMsgLine1 = menuChoices[0];
				menuMsgLine2 = menuChoices[1];
				menuChoice1 = menuChoices[2];
				menuChoice2 = menuChoices[3];
				menuChoice3 = menuChoices[4];
				menuChoice4 = menuChoices[5];
			} else if (menuChoices.length == 5) {
				menuMsgLine1 = menuChoices[0];				
				menuMsgLine2 = menuChoices[1];				
				menuChoice1  = menuChoices[2];
				menuChoice2  = menuChoices[3];
				menuChoice3  = menuChoices[4];
				menuChoice4  = "";
			}
			else if (menuChoices.length == 4) {
				menuMsgLine1 = menuChoices[0];
				menuMsgLine2 = menuChoices[1];
				menuChoice1  = menuChoices[2];
				menuChoice2  = menuChoices[3];
				menuChoice3  = "";
				menuChoice4  = "";
			}
			else if (menuChoices.length == 3) {
				menuMsgLine1 = menuChoices[0];
				menuMsgLine2 = menuChoices[1];
				menuChoice1  = menuChoices[2];
				menuChoice2  = "";
				menuChoice3  = "";
				menuChoice4  = "";
			}
			else if (menuChoices.length == 2) {				
				menuMsgLine1 = menuChoices[0];
				menuMsgLine2 = menuChoices[1];
				menuChoice1  = "";
				menuChoice2  = "";
				menuChoice3  = "";
				menuChoice4  = "";
			}
			else if (menuChoices.length == 1) {
				menuMsgLine1 = menuChoices[0];
				menuMsgLine2 = "";
				menuChoice1  = "";
				menuChoice2  = "";
				menuChoice3  = "";
				menuChoice4  = "";
			}
			else if (menuChoices.length == 0) {
				menuMsgLine1 = "";
				menuMsgLine2 = "";				
				menuChoice1  = "";
				menuChoice2  = "";
				menuChoice3  = "";
				menuChoice4  = "";
			}
			// The command starts whatever the length. With more than six arguments none of the
			// branches above runs, so the fields keep whatever the previous request left in them.
			Thread commandThread = new CommandThread(this, "menuchoiceselection");
			commandThread.start();			
		}
	}

	/**
	 * Expects amount, other amount and read mode as numbers at positions 0 to 2. A parse failure,
	 * or fewer than three arguments, is caught by the same handler and reported under
	 * "readcarddata". Arguments past the third are ignored.
	 */
	public void GetCardData(String[] parameters) {
		if (opened){
			try
			{
				dGetCardDataAmount = Double.parseDouble(parameters[0]);
				dGetCardDataOtherAmount = Double.parseDouble(parameters[1]);
				iReadMode = Integer.parseInt(parameters[2]);
			}
			catch(Exception e)
			{
				RaiseCallback("Error=" + ERR_INVALID_PARAMETER, "readcarddata");
				return;
			}
			Thread commandThread = new CommandThread(this, "getcarddata");
			commandThread.start();
		}
	}

	/**
	 * Five arguments: amount, language code, tip flag, cashback flag and surcharge. Numbers are
	 * parsed first, then each flag is checked for a literal true or false. The first failure sends
	 * ERR_INVALID_PARAMETER under "promptadditionalinfo" and starts nothing.
	 */
	public void DataEntryRequest(String[] parameters) {
		if (opened){			
			if (parameters.length == 5)	{
				try
				{
					dDataEntryRequestAmount = Double.parseDouble(parameters[0]);
					iDataEntryRequestLangCode = Integer.parseInt(parameters[1]);
					dDataEntryRequestSurcharge = Double.parseDouble(parameters[4]);
				}
				catch(Exception e)
				{
					RaiseCallback("Error=" + ERR_INVALID_PARAMETER, "promptadditionalinfo");
					return;
				}

				String strRequestTip = parameters[2].trim();
				if(strRequestTip.equalsIgnoreCase("true") || strRequestTip.equalsIgnoreCase("false")){
					bDataEntryRequestTip = Boolean.parseBoolean(strRequestTip);
				}
				else{
					RaiseCallback("Error=" + ERR_INVALID_PARAMETER, "promptadditionalinfo");
					return;
				}

				String strRequestCashback = parameters[3].trim();
				if(strRequestCashback.equalsIgnoreCase("true") || strRequestCashback.equalsIgnoreCase("false")){
					bDataEntryRequestCashback = Boolean.parseBoolean(strRequestCashback);
				}
				else{
					RaiseCallback("Error=" + ERR_INVALID_PARAMETER, "promptadditionalinfo");
					return;
				}

				Thread commandThread = new CommandThread(this, "dataentryrequest");
				commandThread.start();				
			}
			else{
				RaiseCallback("Error=" + ERR_INVALID_PARAMETER, "promptadditionalinfo");
			}
		}
	}

	public void RemoveCard(String[] parameters) {
		if(opened){
			Log.d("MOTO_MPM_PLUGIN","Inside MPM.RemoveCard");					

			// Up to two display lines are accepted. Three or more arguments are rejected under
			// "removecard" and no command starts.
			switch(parameters.length)
			{
			case 0:
				// No arguments - empty messages
				sRemoveCardMsg1 = "";
				sRemoveCardMsg2 = "";
				break;
			case 1:
				// 1 argument - first message line
				sRemoveCardMsg1 = parameters[0];
				sRemoveCardMsg2 = "";
				break;
			case 2:
				// 2 arguments - both message lines
				sRemoveCardMsg1 = parameters[0];
				sRemoveCardMsg2 = parameters[1];
				break;				
			default:
				RaiseCallback("Error=" + ERR_INVALID_PARAMETER, "removecard");
				return;
			}

			Thread commandThread = new CommandThread(this, "removecard");
			commandThread.start();
		}
	}

	/**
	 * The text is stored as is, with no argument check. ProcessCreateMAC later turns it into bytes
	 * with the platform default charset.
	 */
	public void CreateMAC(String creatMacData) {
		if (opened) {
			macData = creatMacData;
			Thread commandThread = new CommandThread(this, "createmac");
			commandThread.start();
		}
	}

	/**
	 * Requires exactly eight arguments. Only the language code at position 1 is parsed; positions
	 * 0 and 2 to 6 are kept as strings for ProcessValidateMAC to turn into bytes.
	 */
	public void ValidateMAC(String[] parameters)
	{
		if (opened){
			if(parameters.length == 8) {				
				try{
					iValidateMACLangCode = Integer.parseInt(parameters[1]);					
				}
				catch(Exception e)
				{
					RaiseCallback("Error=" + ERR_INVALID_PARAMETER, "validatemac");
					return;
				}	
				sValidateMACMACBlock = parameters[0];
				sValidateMACTPKKey = parameters[2];
				sValidateMACTAKKey = parameters[3];
				sValidateMACMsg1 = parameters[4];
				sValidateMACMsg2 = parameters[5];
				sValidateMACMACData = parameters[6];
				Thread commandThread = new CommandThread(this, "validatemac");
				commandThread.start();
			}
			else {
				RaiseCallback("Error=" + ERR_INVALID_PARAMETER, "validatemac");
			}
		}
	}

	/**
	 * Takes no arguments. The result comes back under "getbatterylevel", not under the command key
	 * used here.
	 */
	public void QueryBatteryLevel() {
		if (opened) {
			Thread commandThread = new CommandThread(this, "querybatterylevel");
			commandThread.start();		
		}
	}

	/**
	 * Requires exactly five arguments: position 0 is the host decision, 1 the display flag, and 2
	 * and 3 are pipe-separated tags and values. Tags and values are paired by index into a new
	 * map, which replaces the stored one only after every check passes.
	 */
	public void CompleteOnlineEMV(String[] parameters) {
		if (opened) {
			if(parameters.length == 5){
				try{
					iCompleteOnlineEMVHostDecision = Integer.parseInt(parameters[0]);
				}
				catch(Exception e){
					RaiseCallback("Error=" + ERR_INVALID_PARAMETER, "completeonlineemv");
					return;
				}

				String strCompleteOnlineEMVDisplayResults = parameters[1].trim();
				if(strCompleteOnlineEMVDisplayResults.equalsIgnoreCase("true") || strCompleteOnlineEMVDisplayResults.equalsIgnoreCase("false")){
					bCompleteOnlineEMVDisplayResults = Boolean.parseBoolean(strCompleteOnlineEMVDisplayResults);
				}
				else{
					RaiseCallback("Error=" + ERR_INVALID_PARAMETER, "completeonlineemv");
					return;
				}

				// split drops trailing empty strings, so tags "T1|T2" with values "V1|" give two
				// tags and one value and are rejected. A repeated tag name keeps only its last
				// value in the map.
				String[] sTags = parameters[2].split("\\|");
				String[] sValues = parameters[3].split("\\|");
				if(sTags.length != sValues.length){
					RaiseCallback("Error=" + ERR_INVALID_PARAMETER, "completeonlineemv");
					return;
				}
				HashMap<String, byte[]> tempH = new HashMap<String, byte[]>();
				for(int i = 0; i< sTags.length; i++){
					// Each value is sent as the bytes of its characters via FromASCIIString. An
					// empty value, as in "V1||V3", becomes a zero-length array.
					tempH.put(sTags[i], FromASCIIString(sValues[i]));
				}
				hCompleteOnlineEMVTags = tempH;
				Thread commandThread = new CommandThread(this, "completeonlineemv");
				commandThread.start();
			}
			else{
				RaiseCallback("Error=" + ERR_INVALID_PARAMETER, "completeonlineemv");
			}
		}
	}

	/**
	 * The caller's array is stored by reference with no length check, and the command thread reads
	 * it later.
	 */
	public void GetEMVTags(String[] sTags) {
		if (opened) {
			sGetEMVTagsTags = sTags;
			Thread commandThread = new CommandThread(this, "getemvtags");
			commandThread.start();
		}
	}

	/**
	 * Requires exactly three arguments. Positions 0 and 1 are split on "|" into tag and value
	 * lists, which go to XPI.setEMVTags as they come.
	 */
	public void SetEMVTags(String[] parameters) {
		if (opened) {			
			if(parameters.length == 3){
				sSetEMVTagsTags = parameters[0].split("\\|");
				sSetEMVTagsValues = parameters[1].split("\\|");
				Thread commandThread = new CommandThread(this, "setemvtags");
				commandThread.start();
			}
			else
			{
				RaiseCallback("Error=" + ERR_INVALID_PARAMETER, "setemvtags");
			}
		}
	}

	/**
	 * Nine arguments: amount, other amount and merchant decision as integers at positions 0 to 2,
	 * a pipe-separated tag list at 3, and four true/false flags at 4 to 7. Because the amounts are
	 * whole numbers, "12.50" fails Integer.parseInt and is rejected here, while GetCardData
	 * accepts it as a double.
	 */
	public void AuthorizeCard(String[] parameters) {
		if (opened) {
			if(parameters.length == 9){
				try{
					AuthorizeCardAmount = Integer.parseInt(parameters[0]);
					AuthorizeCardOtherAmount = Integer.parseInt(parameters[1]);
					AuthorizeCardMerchantDecision = Integer.parseInt(parameters[2]);
				}
				catch(Exception e){
					RaiseCallback("Error=" + ERR_INVALID_PARAMETER, "authorizecard");
					return;
				}

				String strAuthorizeCardDisplayResult = parameters[4].trim();
				if(strAuthorizeCardDisplayResult.equalsIgnoreCase("true") || strAuthorizeCardDisplayResult.equalsIgnoreCase("false")){
					AuthorizeCardDisplayResult = Boolean.parseBoolean(strAuthorizeCardDisplayResult);
				}
				else{
					RaiseCallback("Error=" + ERR_INVALID_PARAMETER, "authorizecard");
					return;
				}

				String strAuthorizeCardPinTryExceedStatus = parameters[5].trim();
				if(strAuthorizeCardPinTryExceedStatus.equalsIgnoreCase("true") || strAuthorizeCardPinTryExceedStatus.equalsIgnoreCase("false")){
					AuthorizeCardPinTryExceedStatus = Boolean.parseBoolean(strAuthorizeCardPinTryExceedStatus);
				}
				else{
					RaiseCallback("Error=" + ERR_INVALID_PARAMETER, "authorizecard");
					return;
				}


				String strAuthorizeCardDisplayAmount = parameters[6].trim();
				if(strAuthorizeCardDisplayAmount.equalsIgnoreCase("true") || strAuthorizeCardDisplayAmount.equalsIgnoreCase("false")){
					AuthorizeCardDisplayAmount = Boolean.parseBoolean(strAuthorizeCardDisplayAmount);
				}
				else{
					RaiseCallback("Error=" + ERR_INVALID_PARAMETER, "authorizecard");
					return;
				}

				String strAuthorizeCardDisplayAppExpired = parameters[7].trim();
				if(strAuthorizeCardDisplayAppExpired.equalsIgnoreCase("true") || strAuthorizeCardDisplayAppExpired.equalsIgnoreCase("false")){
					AuthorizeCardDisplayAppExpired = Boolean.parseBoolean(strAuthorizeCardDisplayAppExpired);
				}
				else{
					RaiseCallback("Error=" + ERR_INVALID_PARAMETER, "authorizecard");
					return;
				}


				// The tag list is stored last. Fields parsed before a rejected argument keep their
				// new values, but the tag list stays unchanged.
				AuthorizeCardTags = parameters[3].split("\\|");
				Thread commandThread = new CommandThread(this, "authorizecard");
				commandThread.start();
			}
			else{
				RaiseCallback("Error=" + ERR_INVALID_PARAMETER, "authorizecard");
			}
		}
	}

	public void GetPinBlock(String[] parameters) {
		// 4 arguments - sAccountNumber, sMinPINLength, sMaxPINLength, bAllowEmptyPIN
		// 5 arguments - sAccountNumber, sMinPINLength, sMaxPINLength, bAllowEmptyPIN, sMsgLine1
		// 6 arguments - sAccountNumber, sMinPINLength, sMaxPINLength, bAllowEmptyPIN, sMsgLine1, sMsgLine2
		// 7 arguments - sAccountNumber, sMinPINLength, sMaxPINLength, bAllowEmptyPIN, sMsgLine1, sMsgLine2, sMsgLine3

		if(opened){
			// The message slots are filled before any argument is validated, so a request rejected
			// below still leaves these three fields changed. Lengths outside 4 to 7 are rejected.
			switch(parameters.length)
			{
			case 4:
				// 4 arguments - sAccountNumber, sMinPINLength, sMaxPINLength, bAllowEmptyPIN
				sGetPINBlockFirstMsg = "";
				sGetPINBlockSecondMsg = "";
				sGetPINBlockProcessingMsg = "";
				break;
			case 5:
				// 5 arguments - sAccountNumber, sMinPINLength, sMaxPINLength, bAllowEmptyPIN, sMsgLine1
				sGetPINBlockFirstMsg = parameters[4];
				sGetPINBlockSecondMsg = "";
				sGetPINBlockProcessingMsg = "";
				break;
			case 6:
				// 6 arguments - sAccountNumber, sMinPINLength, sMaxPINLength, bAllowEmptyPIN, sMsgLine1, sMsgLine2
				sGetPINBlockFirstMsg = parameters[4];
				sGetPINBlockSecondMsg = parameters[5];
				sGetPINBlockProcessingMsg = "";
				break;
			case 7:
				// 7 arguments - sAccountNumber, sMinPINLength, sMaxPINLength, bAllowEmptyPIN, sMsgLine1, sMsgLine2, sMsgLine3
				sGetPINBlockFirstMsg = parameters[4];
				sGetPINBlockSecondMsg = parameters[5];
				sGetPINBlockProcessingMsg = parameters[6];
				break;
			default:
				RaiseCallback("Error=" + ERR_INVALID_PARAMETER, "promptpin");
				return;
			}

			// A non-numeric length, such as "four", fails here and is reported under "promptpin",
			// the name that every outcome of this request uses.
			try
			{
				iGetPINBlockMinPINLength = Integer.parseInt(parameters[1]);
				iGetPINBlockMaxPINLength = Integer.parseInt(parameters[2]);
			}
			catch(Exception e)
			{
				RaiseCallback("Error=" + ERR_INVALID_PARAMETER, "promptpin");
				return;
			}

			String strbGetPINBlockAllowEmptyPIN = parameters[3].trim();
			if(strbGetPINBlockAllowEmptyPIN.equalsIgnoreCase("true") || strbGetPINBlockAllowEmptyPIN.equalsIgnoreCase("false")){
				bGetPINBlockAllowEmptyPIN = Boolean.parseBoolean(strbGetPINBlockAllowEmptyPIN);
			}
			else{
				RaiseCallback("Error=" + ERR_INVALID_PARAMETER, "promptpin");
				return;
			}

			// The account number is stored only after every check has passed.
			sGetPINBlockAccountNumber = parameters[0];
			Thread commandThread = new CommandThread(this, "getpinblock");
			commandThread.start();
		}
	}

	/**
	 * Cancels on the caller's thread and reports under "cancelprevmethod". It leaves any events
	 * already queued untouched.
	 */
	public void CancelCommand() {
		if(opened){
			Log.d("MOTO_MPM_PLUGIN","Before CancelCommand-S00");
			int iResponse = myXPI.cancelCommand();
			Log.d("MOTO_MPM_PLUGIN","After CancelCommand-S00 - Response = " + iResponse);
			if(iResponse == 0)
				RaiseCallback("Success", "cancelprevmethod");
			else
				RaiseCallback("Error=" + iResponse, "cancelprevmethod");
		}
	}

	/**
	 * Ignored while a close is in progress. When the link is not open it still replies "Success"
	 * through a temporary queue and reader thread. Otherwise it cancels the current command, stops
	 * the connection and leaves the final result to the "close" command thread.
	 */
	public void Close() {
		if(!bIsClosing){
			if(!opened){
				Log.d("MOTO_MPM_PLUGIN","Not open");				

				eventQueue = new ArrayList<MPMEventData>();
				if (readThread == null) {
					readThread = new ReadThread(this);				
					readThread.stopReaderThread = false;
					readThread.start();
				}

				try {
					Thread.sleep(100);
				}
				catch (InterruptedException e){
					Log.d("MOTO_MPM_PLUGIN","Exception while sleep: " + e.getMessage() );
				}

				StopthreadAfterFiringEvent = true;
				RaiseCallback("Success", "close");

				try {
					Thread.sleep(100);
				}
				catch (InterruptedException e){
					Log.d("MOTO_MPM_PLUGIN","Exception while sleep: " + e.getMessage() );
				}

				readThread = null;
			}
			else {
				// Set before the link is stopped, so a second Close arriving during shutdown
				// returns without doing anything.
				bIsClosing = true;
				Log.d("MOTO_MPM_PLUGIN","Inside MPM.Close");					

				myXPI.cancelCommand();
				myXPI.stopBTConnection();
				Thread commandThread = new CommandThread(this,"close");
				commandThread.start();
			}
		}
	}

	// END XPI Requests from UI Thread

	// BEGIN XPI Callback Processing Threads

	void ProcessOpen(){
		// Sleeps one second before each check of XPI.BT_Connected, up to iBTConnectionCheckTimeout
		// times. For example, a link that comes up 3.5 seconds in is seen on the fourth check,
		// after about 4 seconds, and even an instant connection costs one full second.
		Log.d("MOTO_MPM_PLUGIN","Before ProcessOpen");

		int iCount;
		for(iCount = 1; iCount <= iBTConnectionCheckTimeout; iCount++)
		{
			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException e){
				Log.d("MOTO_MPM_PLUGIN","Exception while sleep: " + e.getMessage() );					
			}
			if(XPI.BT_Connected == true)
			{
				opened = true;
				break;
			}
		}
		Log.d("MOTO_MPM_PLUGIN","BT_Connected = " + XPI.BT_Connected);

		// On success the reader thread is kept for later events. On failure the error is queued
		// while readThread is still set, and then the reference is dropped.
		if(opened)
			RaiseCallback("Success", "open");	
		else{
			StopthreadAfterFiringEvent = true;
			RaiseCallback("Error=" + ERR_OPEN_FAILED, "open");

			try {
				Thread.sleep(100);
			}
			catch (InterruptedException e){
				Log.d("MOTO_MPM_PLUGIN","Exception while sleep: " + e.getMessage() );					
			}
			readThread = null;
		}

		Log.d("MOTO_MPM_PLUGIN","After ProcessOpen");			
	}

	void ProcessClose(){
		// Mirrors ProcessOpen, polling once a second for XPI.BT_Connected to turn false, and
		// changes opened only if it does. A link still reported connected after every check leaves
		// the plugin open and sends ERR_CLOSE_FAILED.
		Log.d("MOTO_MPM_PLUGIN","Before ProcessClose");

		int iCount;
		for(iCount = 1; iCount <= iBTConnectionCheckTimeout; iCount++)
		{
			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException e){
				Log.d("MOTO_MPM_PLUGIN","Exception while sleep: " + e.getMessage() );					
			}
			if(XPI.BT_Connected == false)
			{
				opened = false;
				break;
			}
		}
		Log.d("MOTO_MPM_PLUGIN","BT_Connected = " + XPI.BT_Connected);

		// The success event is queued while readThread is still set. The reader is then flagged to
		// stop and woken, and only afterwards are readThread and myXPI released, so a later Open
		// starts from a fresh XPI and reader.
		if (opened == false) {
			RaiseCallback("Success", "close");
			Log.d("MOTO_MPM_PLUGIN","BT_Connected = " + XPI.BT_Connected);
			try {
				Thread.sleep(500);
			}
			catch (InterruptedException e){
				Log.d("MOTO_MPM_PLUGIN","Exception while sleep: " + e.getMessage() );					
			}

			readThread.stopReaderThread = true;
			//Wake up the reader thread so it sees the stop flag
			readThread.notifyReaderThread();

			try {
				Thread.sleep(100);
			}
			catch (InterruptedException e){
				Log.d("MOTO_MPM_PLUGIN","Exception while sleep: " + e.getMessage() );					
			}

			readThread = null;

			myXPI = null;
		}
		else {
			RaiseCallback("Error=" + ERR_CLOSE_FAILED, "close");
		}
		// Reset on both outcomes, so Close can be tried again after a failed close.
		bIsClosing = false;
		Log.d("MOTO_MPM_PLUGIN","After ProcessClose");			
	}

	/**
	 * Sends two "promptmessage" events: an immediate "Success", then the key result once S11
	 * returns. Result 0 maps to OK, 1 to CORR, 2 to CANCEL and 4 to TIMEOUT; any other code, such
	 * as 3, is sent as "Error=3".
	 */
	void ProcessPromptMessageWithConfirmation() {
		String menuChoice;
		RaiseCallback("Success", "promptmessage");
		Log.d("MOTO_MPM_PLUGIN","Before menuChoiceSelection-S13");					
		int m_Response = myXPI.S11(menuChoice1, menuChoice2, menuChoice3, menuChoice4);
		Log.d("MOTO_MPM_PLUGIN","After menuChoiceSelection-S13 Response - " + m_Response);
		switch (m_Response) {
		case 0:
			menuChoice = "OK";
			break;
		case 1:
			menuChoice = "CORR";
			break;
		case 2:
			menuChoice = "CANCEL";
			break;
		case 4:
			menuChoice = "TIMEOUT";
			break;
		default:
			menuChoice = "Error=" + m_Response;
			break;
		}
		Log.d("MOTO_MPM_PLUGIN","Before adding menuChoiceSelection result to queue");					
		RaiseCallback(menuChoice, "promptmessage");			
	}

	/**
	 * Acknowledges with "Success" under "promptmenu". S13 then returns 10 to 13 for the chosen
	 * slot, and the event carries that slot's text; for example, 11 sends the text stored in
	 * menuChoice2. A chosen slot whose text was blank sends an empty string.
	 */
	void ProcessMenuChoiceSelection() {
		String menuChoice;
		RaiseCallback("Success", "promptmenu");
		Log.d("MOTO_MPM_PLUGIN","Before menuChoiceSelection-S13");					
		int m_Response = myXPI.S13(menuMsgLine1, menuMsgLine2, menuChoice1, menuChoice2, menuChoice3, menuChoice4);
		Log.d("MOTO_MPM_PLUGIN","After menuChoiceSelection-S13 Response - " + m_Response);
		switch (m_Response) {
		case 10:
			menuChoice = menuChoice1;
			break;
		case 11:
			menuChoice = menuChoice2;
			break;
		case 12:
			menuChoice = menuChoice3;
			break;
		case 13:
			menuChoice = menuChoice4;
			break;
		default:
			menuChoice = "Error=" + m_Response;
			break;
		}
		Log.d("MOTO_MPM_PLUGIN","Before adding menuChoiceSelection result to queue");					
		RaiseCallback(menuChoice, "promptmenu");			
	}

	/**
	 * After a "Success" acknowledgement it calls C30 with the stored amounts and treats results 0
	 * and 21 alike as card data. The reply is built as name=value pairs joined by "|", each in its
	 * own try, so one missing field, such as a null track array, drops only that field.
	 */
	void ProcessGetCardData() {
		String getCardDataResponse;
		String accountNumber = "";
		String cardHolderName = "";
		String expDate = "";
		String track1 = "";
		String track2 = "";
		String track3 = "";
		String aid = "";
		String appLabel = "";
		String srvCode = "";
		String tagIDs = "";
		String tagValues = "";
		Object[] ArrTagIDs;
		Object[] ArrTagValues;

		RaiseCallback("Success", "readcarddata");
		Log.d("MOTO_MPM_PLUGIN","Before getcarddata-C30");					
		int m_Response = myXPI.C30(30, 0, dGetCardDataAmount, dGetCardDataOtherAmount);
		Log.d("MOTO_MPM_PLUGIN","After getcarddata-C30 Response = " + m_Response);
		if(m_Response == 0 || m_Response == 21){
			Log.d("MOTO_MPM_PLUGIN","Processing getcarddata data");
			getCardDataResponse = "";
			try {
				accountNumber = myXPI.vfiCardData.accountNumber;
				getCardDataResponse = getCardDataResponse + "AccountNumber=" + accountNumber;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			try {
				cardHolderName = myXPI.vfiCardData.cardHolderName;
				getCardDataResponse = getCardDataResponse + "|CardHolderName=" + cardHolderName;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			try {
				expDate = myXPI.vfiCardData.expiryDate;
				getCardDataResponse = getCardDataResponse + "|ExpiryDate=" + expDate;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			try {
				// new String on the track bytes decodes them with the platform default charset.
				track1 = new String(myXPI.vfiCardData.track1);
				getCardDataResponse = getCardDataResponse + "|Track1Data=" + track1;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			try {
				track2 = new String(myXPI.vfiCardData.track2);
				getCardDataResponse = getCardDataResponse + "|Track2Data=" + track2;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			try {
				track3 = new String(myXPI.vfiCardData.track3);
				getCardDataResponse = getCardDataResponse + "|Track3Data=" + track3;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			try {
				aid = myXPI.vfiCardData.AID;
				getCardDataResponse = getCardDataResponse + "|AID= " + aid;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			try {
				appLabel = myXPI.vfiCardData.appLabel;
				getCardDataResponse = getCardDataResponse + "|AppLabel= " + appLabel;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			try {
				srvCode = myXPI.vfiCardData.serviceCode;
				getCardDataResponse = getCardDataResponse + "|ServiceCode= " + srvCode;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			try {
				// Keys and values are read from the same map and paired by index, so two tags K1
				// and K2 give "|EMVTags=TagIDs=K1|K2|Values=<v1>|<v2>", with each value rendered
				// by XPI.ToHexString. An empty tag map makes index 0 throw, so the EMVTags part is
				// left out.
				ArrTagIDs = myXPI.vfiCardData.emvTags.keySet().toArray();
				ArrTagValues = myXPI.vfiCardData.emvTags.values().toArray();

				tagIDs = "TagIDs=" + ArrTagIDs[0];
				tagValues = "Values=" + XPI.ToHexString((byte[]) ArrTagValues[0]);
				for (int i=1; i<ArrTagIDs.length; i++){
					tagIDs = tagIDs + "|" + ArrTagIDs[i];
					tagValues = tagValues + "|" + XPI.ToHexString((byte[]) ArrTagValues[i]);				
				}
				getCardDataResponse = getCardDataResponse + "|EMVTags=" + tagIDs + "|" + tagValues;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		else{
			Log.d("MOTO_MPM_PLUGIN","FAILURE in readcarddata");			
			// Any other result replaces the whole reply with "Error=<result>".
			getCardDataResponse = "Error=" + m_Response;
		}
		Log.d("MOTO_MPM_PLUGIN","Before adding readcarddata result to queue");			
		RaiseCallback(getCardDataResponse, "readcarddata");
	}

	void ProcessDataEntryRequest(){
		String dataEntryResponse;
		RaiseCallback("Success", "promptadditionalinfo");
		Log.d("MOTO_MPM_PLUGIN","Before dataEntryRequest-S21");					
		int m_Response = myXPI.S21(dDataEntryRequestAmount, iDataEntryRequestLangCode, bDataEntryRequestTip, bDataEntryRequestCashback, dDataEntryRequestSurcharge);
		Log.d("MOTO_MPM_PLUGIN","After dataEntryRequest-S21 Response = " + m_Response);
		// S21 result codes differ from S11's: here 2 is TIMEOUT, 3 CANCEL and 4 CORR. On 0 the
		// reply carries the tip, cashback and surcharge indicator from vfiDataEntry.
		switch(m_Response){
		case 0:
			dataEntryResponse = "Tip=" + myXPI.vfiDataEntry.tipAmount;
			dataEntryResponse = dataEntryResponse + "|Cashback=" + myXPI.vfiDataEntry.cashbackAmount;
			dataEntryResponse = dataEntryResponse + "|SurchargeIndicator=" + myXPI.vfiDataEntry.surchargeSelected;
			break;
		case 2:
			dataEntryResponse = "TIMEOUT";
			break;
		case 3:
			dataEntryResponse = "CANCEL";
			break;
		case 4:
			dataEntryResponse = "CORR";
			break;
		default:
			dataEntryResponse = "Error=" + m_Response;
		}
		Log.d("MOTO_MPM_PLUGIN","Before adding dataentryrequest result to queue");			
		RaiseCallback(dataEntryResponse, "promptadditionalinfo");
	}

	/**
	 * Sends a single "removecard" event with the I02 outcome, with no acknowledgement before it.
	 */
	void ProcessRemoveCard() {
		String remCardResponse;

		Log.d("MOTO_MPM_PLUGIN","Before ProcessRemoveCard-I02");					
		int m_Response = myXPI.I02(sRemoveCardMsg1, sRemoveCardMsg2);
		Log.d("MOTO_MPM_PLUGIN","After ProcessRemoveCard-I02 Response - " + m_Response);
		switch(m_Response){
		case 0:
			remCardResponse = "Success";
			break;
		default:
			remCardResponse = "Error=" + m_Response;
		}			
		Log.d("MOTO_MPM_PLUGIN","Before adding ProcessRemoveCard result to queue");			
		RaiseCallback(remCardResponse, "removecard");
	}

	/**
	 * Acknowledges, then sends the bytes of macData to S66. On 0 the MAC block bytes are turned
	 * back into a String with the default charset and sent as "MacBlock=...".
	 */
	void ProcessCreateMAC(){
		String createMacResponse;
		RaiseCallback("Success", "createmac");
		Log.d("MOTO_MPM_PLUGIN","Before ProcessCreateMAC-S66");					
		int m_Response = myXPI.S66(macData.getBytes());
		Log.d("MOTO_MPM_PLUGIN","After ProcessCreateMAC-S66 Response - " + m_Response);
		switch(m_Response){
		case 0:
			createMacResponse = "MacBlock=" + new String(myXPI.vfiEncryptionData.macBlock);
			break;
		default:
			createMacResponse = "Error=" + m_Response;
		}			
		Log.d("MOTO_MPM_PLUGIN","Before adding ProcessCreateMAC result to queue");			
		RaiseCallback(createMacResponse, "createmac");
	}

	/**
	 * Each byte argument passes through FromASCIIString, so a stored null string reaches XPI as a
	 * zero-length array. Sends one event, with no acknowledgement.
	 */
	void ProcessValidateMAC(){
		String validateMacResponse;
		Log.d("MOTO_MPM_PLUGIN","Before ProcessValidateMAC-S71");					
		int m_Response = myXPI.validateMacResponse(FromASCIIString(sValidateMACMACBlock), iValidateMACLangCode, FromASCIIString(sValidateMACTPKKey), FromASCIIString(sValidateMACTAKKey), sValidateMACMsg1, sValidateMACMsg2, FromASCIIString(sValidateMACMACData));
		Log.d("MOTO_MPM_PLUGIN","After ProcessValidateMAC-S71 Response - " + m_Response);
		switch(m_Response){
		case 0:
			validateMacResponse = "Success";
			break;
		default:
			validateMacResponse = "Error=" + m_Response;
		}			
		Log.d("MOTO_MPM_PLUGIN","Before adding ProcessValidateMAC result to queue");			
		RaiseCallback(validateMacResponse, "validatemac");
	}

	/**
	 * Acknowledges, then on result 0 formats the returned tags as ProcessGetCardData does but
	 * without a leading pipe, for example "EMVTags=TagIDs=K1|K2|Values=...". If the returned map
	 * is empty, the exception is caught and the event carries an empty string.
	 */
	void ProcessCompleteOnlineEMV(){
		String completeOnlineEMVResponse = "";		
		String tagIDs = "";
		String tagValues = "";
		Object[] ArrTagIDs;
		Object[] ArrTagValues;
		RaiseCallback("Success", "completeonlineemv");
		Log.d("MOTO_MPM_PLUGIN","Before ProcessCompleteOnlineEMV-C34");					
		int m_Response = myXPI.completeOnlineEMV(this.iCompleteOnlineEMVHostDecision, this.bCompleteOnlineEMVDisplayResults, this.hCompleteOnlineEMVTags);
		Log.d("MOTO_MPM_PLUGIN","After ProcessCompleteOnlineEMV-C34 Response - " + m_Response);
		switch(m_Response){
		case 0:
			try
			{
				ArrTagIDs = myXPI.vfiEMVCompletionData.emvTags.keySet().toArray();
				ArrTagValues = myXPI.vfiEMVCompletionData.emvTags.values().toArray();

				tagIDs = "TagIDs=" + ArrTagIDs[0];
				tagValues = "Values=" + XPI.ToHexString((byte[]) ArrTagValues[0]);
				for (int i=1; i<ArrTagIDs.length; i++){
					tagIDs = tagIDs + "|" + ArrTagIDs[i];
					tagValues = tagValues + "|" + XPI.ToHexString((byte[]) ArrTagValues[i]);				
				}
				completeOnlineEMVResponse = completeOnlineEMVResponse + "EMVTags=" + tagIDs + "|" + tagValues;
			}
			catch (Exception e1) {
				e1.printStackTrace();
			}
			break;
		default:
			completeOnlineEMVResponse = "Error=" + m_Response;
		}			
		Log.d("MOTO_MPM_PLUGIN","Before adding ProcessCompleteOnlineEMV result to queue");			
		RaiseCallback(completeOnlineEMVResponse, "completeonlineemv");
	}

	/**
	 * Uses the same formatting as ProcessCompleteOnlineEMV, read from vfiEMVTags. An empty result
	 * likewise produces an empty-string event after the acknowledgement.
	 */
	void ProcessGetEMVTags() {
		String getEMVTagsResponse = "";
		String tagIDs = "";
		String tagValues = "";
		Object[] ArrTagIDs;
		Object[] ArrTagValues;
		RaiseCallback("Success", "getemvtags");
		Log.d("MOTO_MPM_PLUGIN","Before ProcessGetEMVTags-C36");					
		int m_Response = myXPI.getEMVTags(this.sGetEMVTagsTags);
		Log.d("MOTO_MPM_PLUGIN","After ProcessGetEMVTags-C36 Response - " + m_Response);
		switch(m_Response){
		case 0:
			try
			{
				ArrTagIDs = myXPI.vfiEMVTags.emvTags.keySet().toArray();
				ArrTagValues = myXPI.vfiEMVTags.emvTags.values().toArray();

				tagIDs = "TagIDs=" + ArrTagIDs[0];
				tagValues = "Values=" + XPI.ToHexString((byte[]) ArrTagValues[0]);
				for (int i=1; i<ArrTagIDs.length; i++){
					tagIDs = tagIDs + "|" + ArrTagIDs[i];
					tagValues = tagValues + "|" + XPI.ToHexString((byte[]) ArrTagValues[i]);				
				}
				getEMVTagsResponse = getEMVTagsResponse + "EMVTags=" + tagIDs + "|" + tagValues;
			}
			catch (Exception e1) {
				e1.printStackTrace();
			}
			break;
		default:
			getEMVTagsResponse = "Error=" + m_Response;
		}			
		Log.d("MOTO_MPM_PLUGIN","Before adding ProcessGetEMVTags result to queue");			
		RaiseCallback(getEMVTagsResponse, "getemvtags");
	}

	/**
	 * Sends one "setemvtags" event with the outcome, with no acknowledgement first.
	 */
	void ProcessSetEMVTags(){
		String setEMVTagsResponse;
		Log.d("MOTO_MPM_PLUGIN","Before ProcessSetEMVTags-C21");					
		int m_Response = myXPI.setEMVTags(this.sSetEMVTagsTags, this.sSetEMVTagsValues);
		Log.d("MOTO_MPM_PLUGIN","After ProcessSetEMVTags-C21 Response - " + m_Response);
		switch(m_Response){
		case 0:
			setEMVTagsResponse = "Success";
			break;
		default:
			setEMVTagsResponse = "Error=" + m_Response;
		}			
		Log.d("MOTO_MPM_PLUGIN","Before adding ProcessSetEMVTags result to queue");			
		RaiseCallback(setEMVTagsResponse, "setemvtags");
	}

	/**
	 * Acknowledges, then reports only success or the C32 error code; no card data is added to the
	 * reply.
	 */
	void ProcessAuthorizeCard() {
		String authorizeCardResponse;
		RaiseCallback("Success", "authorizecard");
		Log.d("MOTO_MPM_PLUGIN","Before ProcessAuthorizeCard-C32");					
		int m_Response = myXPI.C32(AuthorizeCardAmount, AuthorizeCardOtherAmount, AuthorizeCardMerchantDecision, AuthorizeCardTags, AuthorizeCardDisplayResult, AuthorizeCardPinTryExceedStatus, AuthorizeCardDisplayAmount, AuthorizeCardDisplayAppExpired);
		Log.d("MOTO_MPM_PLUGIN","After ProcessAuthorizeCard-C32 Response - " + m_Response);
		switch(m_Response){
		case 0:
			authorizeCardResponse = "Success";
			break;
		default:
			authorizeCardResponse = "Error=" + m_Response;
		}			
		Log.d("MOTO_MPM_PLUGIN","Before adding ProcessAuthorizeCard result to queue");			
		RaiseCallback(authorizeCardResponse, "authorizecard");
	}

	/**
	 * Acknowledges under "promptpin". On 0 the reply carries PinBlockStr and SerialNumber from
	 * vfiEncryptionData joined by "|"; otherwise it is "Error=<result>".
	 */
	void ProcessGetPINBlock() {
		String getPINBlockResponse;

		RaiseCallback("Success", "promptpin");
		Log.d("MOTO_MPM_PLUGIN","Before getpinblock-Z62");					
		int m_Response = myXPI.Z62(sGetPINBlockAccountNumber, iGetPINBlockMinPINLength, iGetPINBlockMaxPINLength, bGetPINBlockAllowEmptyPIN, sGetPINBlockFirstMsg, sGetPINBlockSecondMsg, sGetPINBlockProcessingMsg);
		Log.d("MOTO_MPM_PLUGIN","After getpinblock-Z62 Response = " + m_Response);
		if(m_Response ==0){
			Log.d("MOTO_MPM_PLUGIN","Processing getpinblock data");
			
			getPINBlockResponse = "PinBlockStr=" + myXPI.vfiEncryptionData.pinBlockStr;

			getPINBlockResponse = getPINBlockResponse + "|SerialNumber=" + myXPI.vfiEncryptionData.serialNumber;
		}			
		else{
			getPINBlockResponse = "Error=" + m_Response;
		}
		Log.d("MOTO_MPM_PLUGIN","Before adding getpinblock result to queue");			
		RaiseCallback(getPINBlockResponse, "promptpin");
	}

	/**
	 * Reads batteryPercent only when G08 returns 0. The event name "getbatterylevel" differs from
	 * the command key.
	 */
	void ProcessQueryBatteryLevel() {
		String queryBatteryLevelResponse;
		Log.d("MOTO_MPM_PLUGIN","Before querybatterylevel-G08");					
		int m_Response = myXPI.G08();
		Log.d("MOTO_MPM_PLUGIN","After querybatterylevel-G08 Response = " + m_Response);
		Log.d("MOTO_MPM_PLUGIN","Processing querybatterylevel data");
		if(m_Response == 0){
			queryBatteryLevelResponse = "BatteryPercent=" + myXPI.batteryPercent;
		}			
		else
			queryBatteryLevelResponse = "Error=" + m_Response;

		Log.d("MOTO_MPM_PLUGIN","Before adding querybatterylevel result to queue");			
		RaiseCallback(queryBatteryLevelResponse, "getbatterylevel");
	}

	// END XPI Callback Processing Threads

	private synchronized void RaiseCallback(String message, String method) {
		// Synchronized with fireEvent on this object, so adding to eventQueue never overlaps a
		// drain. With no reader thread the event is silently dropped; otherwise it is queued with
		// this instance as its source and the reader is woken to deliver it.
		if(readThread !=null) {
			eventQueue.add(new MPMEventData(this, message, method));
			readThread.notifyReaderThread();	        
		}
	}

	// BEGIN Translation Methods

	public static byte[] FromASCIIString(String ASCIIEncodedString) {
		// Null and empty input both give a new zero-length array. Any other text is encoded with
		// the platform default charset, so a non-ASCII character may take more than one byte.
		if(ASCIIEncodedString == null)
			return new byte[0] ;
		else if(ASCIIEncodedString.length() == 0)
			return new byte[0] ;
		else
			return ASCIIEncodedString.getBytes();
	}

	// END Translation Methods
}
