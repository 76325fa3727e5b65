package com.solralio.api;

import android.app.Activity;

import java.text.DecimalFormat;

/**
 * Builds device command frames: three ASCII command characters, then for most commands a 2-byte
 * big-endian length equal to the frame size minus 5. Frames are handed to sendDataLRC with 2.
 */
public class XPI extends Activity
{
	public String currentCommand;
	boolean waitingForResponse;

	private int myLockCode;
	
/**
 * Builds and sends a D15 frame. Nothing is sent if any string is null or too long for its fixed
 * field.
 */
public int D15(int iRecNo, int iNumTrans,String sSchemeLabel,String sRegID,String sCSNList,int iEMVTableRecord,String sCSNFile)
	{
		currentCommand = "00";
		boolean rc = true;
		waitingForResponse = true;

		// Each length limit matches its field width: label 11..46 (36), RegID 47..57 (11), CSN
		// list 58..89 (32), CSN file 94..124 (31).
		if (sSchemeLabel != null && sSchemeLabel.length()<=36 && 
				sRegID != null && sRegID.length()<=11 && 
				sCSNList != null && sCSNList.length()<=32 &&
						sCSNFile != null && sCSNFile.length() <= 31)
		{
			rc = false;

			// Total 125 bytes, so the length bytes 0 and 120 equal 125 minus 5.
			byte pu8Data[] = new byte[125];

			pu8Data[0] = 'D';
			pu8Data[1] = '1';
			pu8Data[2] = '5';
			pu8Data[3] = 0;
			pu8Data[4] = 120;

			//Index Number
			pu8Data = insertByte(pu8Data,3,String.format("%02d", iRecNo).getBytes());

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

			// Only reached after validation passes; otherwise rc stays true and no frame goes out.
			sendDataLRC(pu8Data,2);
		}

		// Set whether or not a frame was sent.
		myLockCode = 31000;
		return returnResponseCode(rc);
	}
	

	public int createTable(String sTable, int iRecordCount)
	{
		return D16(sTable, iRecordCount);
	}
	
	public int D16(String sTable, int iRecordCount)
	{
		currentCommand = "00";
		boolean rc = true;
		waitingForResponse = true;

		// The exact length of 2 guarantees data[0] and data[1] exist. The count range 1..999 keeps
		// %03d at exactly three digits, e.g. 7 becomes "007".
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
	
	public int D17(int iRecNo, int iEMVRecNo, String sAID, int iMaxAIDLen, String sAppFlow,
			boolean bPartialName, boolean bAccountSelect, boolean bEnableCTLS)
	{
		currentCommand = "00";
		boolean rc = true;
		waitingForResponse = true;

		// AID is limited to 32 bytes so it fits 8..39. The flow must be exactly 2 characters to
		// fill 44..45.
		if (sAID != null && sAID.length()<=32 && sAppFlow != null && sAppFlow.length() == 2)
		{
			rc = false;

			// 49 bytes, so the length byte 44 equals 49 minus 5.
			byte pu8Data[] = new byte[49];

			pu8Data[0] = 'D';
			pu8Data[1] = '1';
			pu8Data[2] = '7';
			pu8Data[3] = 0;
			pu8Data[4] = 44;

			//Index Number
			pu8Data = insertByte(pu8Data,3,String.format("%03d", iRecNo).getBytes());

			//AID
			pu8Data = insertByte(pu8Data,8,sAID.getBytes());

			//EMV index Number
			pu8Data = insertByte(pu8Data,3,String.format("%02d", iEMVRecNo).getBytes());

			//Max AID Len
			pu8Data = insertByte(pu8Data,3,String.format("%02d", iMaxAIDLen).getBytes());

			//Flow
			pu8Data = insertByte(pu8Data,44,sAppFlow.getBytes());

			//Partial Name
			pu8Data[46] = (byte) (bPartialName ? '1' : '0');
			
			// Account select flag, with the same ASCII '1'/'0' encoding as its neighbours.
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
	
	public int D18(byte[] pu8TermCAPQPS,byte[] pu8TermCAPSig, double dAmount)
	{
		currentCommand = "00";
		boolean rc = true;
		waitingForResponse = true;

		// Formatted before the check so its length can be tested. For example, 12.5 becomes
		// "12.50", and the decimal point is kept.
		byte pu8Amount[] = convertToCurrency(dAmount).getBytes();

		// The limits match the fixed slots: QPS at 3..8, signature at 9..14, amount at 15..26.
		// Null arrays are rejected.
		if (pu8TermCAPQPS != null && pu8TermCAPQPS.length <= 6 &&
			pu8TermCAPSig != null && pu8TermCAPSig.length <= 6 && pu8Amount.length <= 12)
		{
			rc = false;

			// This frame carries no length header; the fields start right after the command.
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
	
	public int D19(int iRecNum, int iMVTIndex, String sGroupName, double dCTLSFloorLimit,
			double dCTLSCVMLimit, double dCTLSTRNLimit, byte[] pu8CTLSTACDefault,
			byte[] pu8CTLSTACDenial,byte[] pu8CTLSTACOnline,byte[] pu8VISATTQ)
	{
		currentCommand = "00";
		boolean rc = true;
		waitingForResponse = true;
		
		// Two decimals with the point removed gives cents as digits, e.g. 12.5 becomes "12.50" and
		// then "1250".
		String sCTLSFloorLimit = String.format("%.2f", dCTLSFloorLimit).replace(".", "");
		String sCTLSCVMLimit = String.format("%.2f", dCTLSCVMLimit).replace(".", "");
		String sCTLSTRNLimit = String.format("%.2f", dCTLSTRNLimit).replace(".", "");

		// Each limit equals its field width: 12 for amounts, 10 for TACs, 8 for TTQ.
		if (pu8CTLSTACDefault != null && pu8CTLSTACDenial != null &&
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
			// Derived from the array size: 104 minus 5 gives 99.
			pu8Data[3] = (byte)(((pu8Data.length - 5) >> 8) & 0xff);
			pu8Data[4] = (byte)((pu8Data.length - 5) & 0xff);

			// Index Number
			pu8Data = insertByte(pu8Data,3,String.format("%03d", iRecNum).getBytes());

			// Group Name
			pu8Data = insertByte(pu8Data,8,sGroupName.getBytes());

			// CTLS Floor Limit
			byte b12[] = {'0','0','0','0','0','0','0','0','0','0','0','0'};
			// In each pair the '0' fill is written before the value, so the value is written last.
			// Fields: limits at 28/40/52 (12 each), TACs at 64/74/84 (10 each), TTQ at 94..101.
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
			pu8Data = insertByte(pu8Data,3,String.format("%02d", iMVTIndex).getBytes());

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
	
	public int D25(boolean bVISADebitEnable, int iMode, 
			boolean bPDOLSupport)
	{
		// iMode is written as iMode + 0x30, which is an ASCII digit only for 0..9.
		currentCommand = "00";
		waitingForResponse = true;
	
		// 3 command bytes plus 16 ASCII flag bytes. There is no length header and no input check.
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
		// Always reports success, since nothing is rejected.
		return returnResponseCode(false);
	}
	

	public int cardAuthorization(double dAmount, double dOtherAmount, int iMerchantDecision, String[] psTags)
	{
		return C32(dAmount, dOtherAmount, iMerchantDecision, psTags);
	}
	
	/**
	 * Each C32 overload turns on one more optional flag, in a fixed order: display result, PIN try
	 * exceeded, display amount, app expired.
	 */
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
	 * The bUse flags decide whether each optional 3-byte C1 field is present; the b values give
	 * its 0x01/0x00 content.
	 */
	private int _C32(double dAmount, double dOtherAmount, int iMerchantDecision,
		String[] psTags, boolean bDisplayResult, boolean bUseDisplayResult,boolean bPINTryExceedStatus,boolean bUsePINTryExceedStatus,
		boolean bDisplayAmount, boolean bUseDisplayAmount, boolean bDisplayAppExpired, boolean bUseDisplayAppExpired)
	{
		currentCommand = "C32";
		boolean rc = true;

		// Amounts must be non-negative and at least one tag is required; otherwise nothing is
		// sent.
		if (dAmount >= 0 && dOtherAmount >=0 && psTags != null && psTags.length >0)
		{
			rc = false;

			DoubleToBCDCentBytes(dAmount);
			DoubleToBCDCentBytes(dOtherAmount);
			byte[] pu8Tags = RetrieveTags(psTags);

			int iIndex = 0;
			int pu8Length = pu8Tags.length + 2;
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

			// For example, 12.34 becomes "1234", which is 1234 cents, sent big-endian as 00 00 04
			// D2.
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

			// The optional fields must keep this order, since positions are not otherwise marked.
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
			// The length is patched last because the tag block is appended after the buffer is
			// sized.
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
		// DecimalFormat rounds half-even by default, so 0.125 becomes "0.12".
		return new DecimalFormat("0.00").format(s);
	}
	
	/**
	 * Puts the decimal point two digits from the end: "" becomes "0.00", "5" becomes "0.05",
	 * "1234" becomes "12.34". A null argument throws.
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

}
