package com.solralio.api;

import android.app.Activity;

/**
 * XPI command interface: builds the request messages for the terminal and
 * sends them.
 */
public class XPI extends Activity {
	/**
	 * Each command records its name and whether a reply is expected before it sends. Commands that
	 * expect no reply set responseCode to 0 themselves.
	 */
	public int responseCode;
	public String currentCommand;
	boolean waitingForResponse;
	private int myLockCode;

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
		// This is set before sending. Only the reply handling can replace it.
		responseCode = -3;
		if (iMinPIN > 8)
			iMinPIN = 8;
		if (iMaxPIN > 24)
			iMaxPIN = 24;
		boolean rc = true;
		// If any of these checks fails, rc stays true and nothing is sent, but the lock code is
		// still set below.
		if (sAccountNumber != null && sAccountNumber.length() >= 8
				&& sAccountNumber.length() <= 19 && sFirstMsg != null
				&& sSecondMsg != null && sProcMsg != null) {
			rc = false;
			// Two digits each, so a minimum of 4 is sent as "04". The caps above keep values from
			// growing past that, since 8 and 24 both fit in two digits.
			String sMinPIN = String.format("%02d", iMinPIN);
			String sMaxPIN = String.format("%02d", iMaxPIN);
			// Room for every byte that is written: the account, 4 for "Z62.", 1 separator, the two
			// PIN lengths, 1 flag, the first message, 1 separator, the second message, 1
			// separator, and the processing message. Example: a 16-digit account, PIN lengths 4
			// and 12, and three 5-character messages give 16+4+1+2+2+1+5+1+5+1+5 = 43.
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
			// The first message comes straight after the PIN flag, with no separator before it.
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
		// No reply comes back, so the command is marked as not waiting and the response code is
		// set to 0 straight away.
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
		currentCommand = "S07";
		waitingForResponse = false;
		responseCode = 0;
		// If any value is negative, nothing is sent, yet the method still returns 0.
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
			// A value of 0 leaves the field empty, but the separators are always sent, so the
			// terminal still sees three positions. Example: (5, 0, 150) is sent as "S07" "05" FS
			// FS "99".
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
		currentCommand = "S11";
		waitingForResponse = true;
		// Missing lines are treated as empty, so only a line that is too long fails the check.
		if (sLine1 == null)
			sLine1 = "";
		if (sLine2 == null)
			sLine2 = "";
		if (sLine3 == null)
			sLine3 = "";
		if (sLine4 == null)
			sLine4 = "";
		boolean rc = true;
		// A line longer than 16 characters makes the whole request fail without sending anything.
		// S14 cuts long lines instead.
		if (sLine1.length() <= 16 && sLine2.length() <= 16
				&& sLine3.length() <= 16 && sLine4.length() <= 16) {
			rc = false;
			byte[] pu8Data = { 'S', '1', '1' };
			if (sLine1.length() > 0)
				pu8Data=ByteArrayAppend(pu8Data, sLine1.getBytes());
			// The separators are written even for empty lines, so the line positions stay fixed.
			// Example: only line 1 "HI" is sent as "S11HI" FS FS FS.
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

	private int _S12(String sMsgID1, String sMsgID2, int iMinLen, int iMaxLen,
			int iLang, boolean bAllowSkip, boolean bSecure,
			boolean bDisplayCanceledMessage, boolean bRestoreDisplay,
			boolean bDispAndRestore) {
		currentCommand = "S12";
		waitingForResponse = true;
		int iIndex = 0;
		responseCode = -3;
		String sMinLen = String.valueOf(iMinLen);
		String sMaxLen = String.valueOf(iMaxLen);
		boolean rc = true;
		if (sMsgID1 != null && sMsgID2 != null) {
			// Sized to match the writes below: 4 for "S12" plus the language digit, both message
			// IDs, three single separators, both length strings, 2 for the doubled separator, the
			// secure flag, 1 separator and the skip flag. Example: IDs "01" and "02" with lengths
			// 4 and 12 give 18 bytes, or 22 with the extra tail.
			int iLen = sMsgID1.length() + 4 + sMsgID2.length() + 1
					+ sMinLen.length() + 1 + sMaxLen.length() + 2 + 1 + 1 + 1;
			// The tail adds two separators and the two display flags. Only the 9-argument S12 asks
			// for it; the 7-argument S12 sends the short form.
			if (bDispAndRestore)
				iLen += 4;
			byte[] pu8Data = new byte[iLen];
			pu8Data[iIndex++] = 'S';
			pu8Data[iIndex++] = '1';
			pu8Data[iIndex++] = '2';
			// Adding 48 turns 0 to 9 into the ASCII digits '0' to '9'. The field is a single byte,
			// so only one digit fits.
			pu8Data[iIndex++] = (byte) (iLang + 48);
			pu8Data = insertByte(pu8Data, iIndex, sMsgID1.getBytes());
			iIndex += sMsgID1.length();
			// The second message ID follows the first directly, with no separator between them.
			pu8Data = insertByte(pu8Data, iIndex, sMsgID2.getBytes());
			iIndex += sMsgID2.length();
			pu8Data[iIndex++] = 0x1c;
			// The lengths are sent unpadded, so 4 goes out as "4" and 12 as "12". Z62 sends its
			// PIN lengths as two digits instead.
			pu8Data = insertByte(pu8Data, iIndex, sMinLen.getBytes());
			iIndex += sMinLen.length();
			pu8Data[iIndex++] = 0x1c;
			pu8Data = insertByte(pu8Data, iIndex, sMaxLen.getBytes());
			iIndex += sMaxLen.length();
			pu8Data[iIndex++] = 0x1c;
			// Two separators in a row leave an empty field between the maximum length and the
			// secure flag.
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
		// This overload leaves the language field out entirely, including its separator.
		return _S13(sMsg1, sMsg2, sOption1, sOption2, sOption3, sOption4, 0,
				false);
	}

	private int _S13(String sMsg1, String sMsg2, String sOption1,
			String sOption2, String sOption3, String sOption4, int iLang,
			boolean bUseLang) {
		currentCommand = "S13";
		waitingForResponse = true;
		boolean rc = true;
		if (sMsg1 != null && sMsg2 != null && sOption1 != null
				&& sOption2 != null && sOption3 != null && sOption4 != null) {
			rc = false;
			// Each of the five later fields takes one separator, plus 3 for "S13". Example: six
			// empty strings give 8 bytes, or 10 when the language field is added.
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
		// Long lines are cut to 16 characters rather than rejected, so this command always sends.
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
		// The timeout is a separate field with its own separator, and the whole field is left out
		// when the timeout is 0 or less. Five-digit padding turns 30 into "00030".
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
		currentCommand = "S16";
		waitingForResponse = true;
		// The request is 4 bytes: "S16" plus the language digit. It grows by 2 for the separator
		// and the display digit when a display type is given.
		byte[] pu8Data = new byte[iDispType < 0 ? 4 : 6];
		pu8Data[0] = 'S';
		pu8Data[1] = '1';
		pu8Data[2] = '6';
		pu8Data[3] = (byte) (iLang + 48);
		if (iDispType >= 0) {
			// 28 is the same 0x1c field separator used by the other commands.
			pu8Data[4] = 28;
			pu8Data[5] = (byte) (iDispType + 48);
		}
		sendDataLRC(pu8Data, 2);
		myLockCode = 31000;
		// There is no input check here, so a request is always sent and the result is reported as
		// valid.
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
		currentCommand = "S20";
		waitingForResponse = true;
		boolean rc = true;
		// A timeout outside 0 to 255 sends nothing and leaves rc true.
		if (iTimeout >= 0 && iTimeout <= 255) {
			rc = false;
			byte[] pu8Data = { 'S', '2', '0' };
			// Three digits, so 5 is sent as "005" and 255 as "255".
			byte[] b = String.format("%03d", iTimeout).getBytes();
			pu8Data=ByteArrayAppend(pu8Data, b);
			if(fAmount > 0) {
				pu8Data=ByteArrayAppend(pu8Data,0x1c);
				// Two decimals with the point removed: 12.5 becomes "12.50", which is then sent as
				// "1250".
				String s = String.format("%.2f", fAmount).replace(".","");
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
}
