package com.solralio.api;

import android.app.Activity;
import java.util.Date;

public class XPI extends Activity {

	/**
	 * 
	 * @param bTip		true:tip ;false:no tip
	 * @param bCashBack	true:包含cashback ;false:
	 */
	public int S21(double dAmount, int iLangCode, boolean bTip, boolean bCashBack, double dSurcharge) {
		// set up response variables.
		currentCommand = "S21";
		waitingForResponse = true;
		boolean bInputErr = true;
		// The surcharge is stored before the range check, so it is kept even when the request is
		// rejected and nothing is sent.
		currentSurcharge = dSurcharge;
		if (dAmount >= 0 && dSurcharge >= 0) {
			bInputErr = false;

			// build request
			byte[] pu8Data;
			String sAmount = convertToCurrency(dAmount);
			String sSurcharge = convertToCurrency(dSurcharge);
			// The five extra bytes are the two 0x1C separators and the three flag bytes, so this
			// size must change if a flag is added or removed.
			pu8Data = new byte[4 + sAmount.length() + 5 + sSurcharge.length()];
			int i = 0;
			pu8Data[i++] = 'S';
			pu8Data[i++] = '2';
			pu8Data[i++] = '1';
			// This encodes one ASCII digit, so only language codes 0 to 9 produce a readable
			// character.
			pu8Data[i++] = (byte) (iLangCode + '0');
			// insertByte returns the array, and it is reassigned each time; the index is then
			// advanced by the string length, which counts chars, so amounts must be single-byte
			// text for later offsets to line up.
			pu8Data = insertByte(pu8Data, i, sAmount.getBytes());
			i += sAmount.length();
			pu8Data[i++] = 0x1C;
			pu8Data[i++] = (byte) (bTip ? '1' : '0');
			pu8Data[i++] = (byte) (bCashBack ? '1' : '0');
			// The surcharge flag comes from the amount itself: any surcharge above zero sends '1',
			// and zero sends '0'.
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
			// Any '.' is removed from both amounts, so for example "12.50" is sent as "1250".
			sAmount = sAmount.replace(".", "");
			sSurcharge = sSurcharge.replace(".", "");
			// The 7 covers 'S', '2', '3', the language digit, a separator, the transaction digit
			// and another separator. Each later "+ 1" is the separator or option byte that follows
			// a field. All string arguments must be non-null, because only the amounts are
			// checked.
			pu8Data = new byte[7 + sPromptIndexArray.length() + 1 + sAmount.length() + 1 + sAcctNumber.length() + 1
					+ sTipOptions.length() + 1 + sSurcharge.length() + 1 + 1 + 1 + sCashbackOptions.length()];

			int i = 0;
			pu8Data[i++] = 'S';
			pu8Data[i++] = '2';
			pu8Data[i++] = '3';
			pu8Data[i++] = (byte) (iLangCode + '0');
			pu8Data[i++] = 0x1C;// field separator
			// This is a single digit like the language code, so values above 9 give a non-digit
			// byte.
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

	public int S66(byte[] pu8MACData) {
		currentCommand = "S66";
		waitingForResponse = true;
		// The response code is preset to -3 before the request is built.
		responseCode = -3;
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

		// This overload sends no confirm-amount field at all, which is different from sending '0'.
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

	private int _S70(int iTransID, int iLangCode, double dAmount, String sAccountNumber, byte[] pu8MACData,
			boolean bConfirmAmount, boolean bUseConfirmAmount) {
		currentCommand = "S70";
		waitingForResponse = true;
		boolean bInputErr = true;
		// The amount must be from 0.01 to 999999.99, and the account number must be 9 to 24
		// characters long.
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
				// These two bytes are the trailing separator and the '1'/'0' confirm flag written
				// below.
				iLength += 2;
			}
			pu8Data = new byte[iLength];
			int i = 0;
			pu8Data[i++] = 'S';
			pu8Data[i++] = '7';
			pu8Data[i++] = '0';
			// The language, transaction ID and amount have no separators between them, so their
			// widths depend on the values. For example, transaction ID 7 adds one byte and 1234
			// adds four.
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

	public int S71(byte[] pu8MACBlock, int iLangCode, byte[] pu8TPKKey, byte[] pu8TAKKey, String sMsg1, String sMsg2,
			byte[] pu8MACData) {
		currentCommand = "00";

		waitingForResponse = true;
		responseCode = -3;
		boolean bInputErr = true;
		if (pu8MACBlock != null && pu8MACBlock.length == 8 && pu8TPKKey != null && pu8TAKKey != null && sMsg1 != null
				&& sMsg1.length() <= 16 && sMsg2 != null && sMsg2.length() <= 16 && pu8MACData != null) {
			bInputErr = false;

			// build request
			byte[] pu8Data;
			String sLangCode = String.valueOf(iLangCode);
			// The seven "+ 1" terms match the seven separators written below: three in a row after
			// the MAC block, then one before each of the four later fields.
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

			// Three separators in a row leave two empty fields between the MAC block and the TPK
			// key.
			pu8Data[i++] = 0x1C;// field separator
			pu8Data[i++] = 0x1C;// field separator

			pu8Data[i++] = 0x1C;// field separator
			pu8Data = insertByte(pu8Data, i, pu8TPKKey);
			i += pu8TPKKey.length;

			pu8Data[i++] = 0x1C;// field separator
			pu8Data = insertByte(pu8Data, i, pu8TAKKey);
			i += pu8TAKKey.length;

			pu8Data[i++] = 0x1C;// field separator
			// Messages are at most 16 chars, and the offset uses char count, so non-ASCII text
			// would throw the offsets off.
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
			// Each identity and its data are joined with no separator between them, so only their
			// order separates them.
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
	public String currentCommand;
	boolean	waitingForResponse;
	public int responseCode;
	private int myLockCode;

	public double currentSurcharge;
}
