package com.solralio.api;

import android.app.Activity;
import java.util.Date;

/**
 * Builds fixed-layout command messages and hands them to sendDataLRC. Each builder sets
 * currentCommand and waitingForResponse first, then sets myLockCode to 3000 and returns
 * returnResponseCode, even when the input was rejected and nothing was sent.
 */
public class XPI extends Activity {
	private int myLockCode;

	public String currentCommand;

	boolean waitingForResponse;

	public int D11(String sRID,
		       int iPKIndex,
		       byte[] pu8Modulus,
		       byte[] pu8Exponent,
		       byte[] pu8Checksum,
		       Date expiryDate)
	{
		// rc starts true and is cleared only once every argument passes the check, so a null
		// argument or a checksum that is not 20 bytes skips the send and passes true to
		// returnResponseCode.
		currentCommand = "D11";
		waitingForResponse = true;
		boolean rc = true;

		if(sRID != null && pu8Modulus != null && pu8Exponent != null && pu8Checksum != null && pu8Checksum.length == 20 && expiryDate != null)
		{
			rc = false;

			String sPKIndex = String.valueOf(iPKIndex);	//ex: 239 -> "239"

			// The constant 8 is the 5-byte header (3 command characters plus 2 length bytes) plus
			// the 3-digit RID length prefix. Example: a 10-char RID, index "239", a 128-byte
			// modulus and a 1-byte exponent give 10+8+3+3+3+128+3+1+20+1+6 = 186 bytes.
			byte[] pu8Data = new byte[sRID.length() + 8 + 3 + sPKIndex.length()/*iPKIndex*/ + 3 + pu8Modulus.length + 3 + pu8Exponent.length +
							 20 + 1 + 6];
			// The length excludes the 5 header bytes, so 186 bytes gives 181 (0x00B5).
			short u16MsgLength = (short)(pu8Data.length - 5);

			int iIndex = 0;
			pu8Data[iIndex++] = 'D';
			pu8Data[iIndex++] = '1';
			pu8Data[iIndex++] = '1';
			// High byte first.
			pu8Data[iIndex++] = (byte)(u16MsgLength >> 8);
			pu8Data[iIndex++] = (byte)(u16MsgLength);

			// Every variable field gets a 3-digit decimal length in front of it. A length of 1000
			// or more would print 4 digits and push every later field out of place, so each field
			// must stay under 1000.
			pu8Data = insertByte(pu8Data, iIndex, String.format("%03d", sRID.length()).getBytes());
			iIndex += 3;

			pu8Data = insertByte(pu8Data, iIndex, sRID.getBytes());
			// The RID is counted in chars but written as bytes, so it must be single-byte text for
			// the offset to stay in step.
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

			// ASCII file separator between the checksum and the expiry date.
			pu8Data[iIndex++] = 28;

			// Expiry is written as DDMMYY. Date.getMonth is zero-based, hence the +1. getYear
			// counts from 1900, so %100 keeps the last two digits.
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
	 * Fixed 5-byte message with no parameters, so it is never rejected locally and always passes
	 * false.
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

		// Each limit matches the fixed slot its field is copied into, so no field can spill into
		// the next one.
		if(pu8SupportedAID != null && pu8SupportedAID.length <= 32 && 
			pu8TermAVN != null && pu8TermAVN.length <= 6 && 
			pu8Term2ndAVN != null && pu8Term2ndAVN.length <= 6 &&
			sRecommendedAIDName != null && sRecommendedAIDName.length() <= 16)
		{
			rc = false;

			// 71 bytes: 3 command chars, two 2-digit numbers, the 32-byte AID slot, the flag byte,
			// 3 unused bytes, two 6-byte version slots and a 16-byte name slot.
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

			// iIndex moves by the full slot width whatever the AID length, so a shorter AID leaves
			// the rest of the slot untouched.
			pu8Data = insertByte(pu8Data, iIndex, pu8SupportedAID);	//fixed 32-byte field
			iIndex += 32;

			// Partial name match is 0x01 and exact match is 0x02.
			pu8Data[iIndex++] = (byte)(bPartialNameMatch ? 0x01 : 0x02);

			iIndex += 3;	//3 bytes skipped

			pu8Data = insertByte(pu8Data, iIndex, pu8TermAVN);	//fixed 6-byte field
			iIndex += 6;
			pu8Data = insertByte(pu8Data, iIndex, pu8Term2ndAVN);	//fixed 6-byte field
			iIndex += 6;

			// The name is the last field, so advancing by its own length is enough.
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

			// 407 bytes. The field widths below add up exactly to this: 5 header, 2 record, 4
			// filler, 20 flag and limit bytes, 36 TAC, 132 DOL, 4 flag bytes, 4 unused, 108 of
			// short strings, 8 misc, 78 RFU text and 6 RFU bytes. Changing any width means
			// changing this size and the length bytes together.
			byte[] pu8Data = new byte[522 - 115];

			int iIndex = 0;
			pu8Data[iIndex++] = 'D';	//Cmd Code
			pu8Data[iIndex++] = '1';
			pu8Data[iIndex++] = '4';

			// 402 is 407 minus the 5 header bytes, following the same rule as D11.
			pu8Data[iIndex++] = 0x01;	//Cmd Msg Length: 0x0192 = 402
			pu8Data[iIndex++] = (byte)0x92;

			//the record number is written at offset 3
			pu8Data = insertByte(pu8Data, 3, String.format("%02d", iRecNo).getBytes());
			iIndex += 2;

			pu8Data[iIndex++] = (byte)0xFF;
			pu8Data[iIndex++] = (byte)0xFF;
			pu8Data[iIndex++] = (byte)0xFF;
			pu8Data[iIndex++] = (byte)0xFF;
			// Two-byte fields are written high byte first, and only the low 16 bits of each value
			// are kept.
			pu8Data[iIndex++] = (byte)(config.trmDataPresent >> 8);
			pu8Data[iIndex++] = (byte)(config.trmDataPresent);
			pu8Data[iIndex++] = (byte)(config.targetRSPercent >> 8);
			pu8Data[iIndex++] = (byte)(config.targetRSPercent);
			// floorLimit and rsThreshold take 4 bytes, high byte first.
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

			// Each string is cut to its slot width. A shorter string still advances iIndex by the
			// full width, which keeps later offsets fixed. Truncation counts chars, so values must
			// be single-byte text.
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

			// These 4 bytes are never written here.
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
}
