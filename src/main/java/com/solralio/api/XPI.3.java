package com.solralio.api;

import android.app.Activity;
import java.util.HashMap;

/**
 * Each command has a named public alias that calls the method named after the command code. The
 * command method records currentCommand and waitingForResponse, builds the frame, passes it to
 * sendDataLRC and, for commands that expect a reply, sets myLockCode before calling
 * returnResponseCode.
 */
public class XPI extends Activity {

    private int myLockCode;
    public byte[] getEMVTagResponse;
    public String currentCommand;
    boolean waitingForResponse;
    public int responseCode;


    /**
     * Returns a new array, so callers must reassign the result. If b2 runs past the end of b1, the
     * copy grows to fit and any gap is zero. Example: b1 length 3, pos 4, b2 length 2 gives length
     * 6, and byte 3 stays 0.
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
        // Returns -5 when the arrays are empty or differ in length. A repeated tag keeps only its
        // last value.
        if (tag.length == 0 || tag.length != value.length)
            return -5;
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

        int response_code = 0;

        if (maptags.size() == 0)
            response_code = -5;
        else {
            currentCommand = "C21";
            waitingForResponse = true;
            String tags = encodeTags(maptags);
            // The tag count is sent as two digits, so 3 tags go out as "C2103". Counts of 10 and
            // above are sent without padding.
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

        currentCommand = "C20";
        waitingForResponse = true;

        // Cleared before sending so it holds nothing from an earlier request.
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
        return C25(iScriptID, bClear, iNumScripts, ToHexString(pu8Data));
    }

    //******************************************************************************************************************
    public int C25(int iScriptID, boolean bClear, int iNumScripts, String sData) {

        currentCommand = "C25";
        waitingForResponse = true;
        // currentCommand and waitingForResponse are already set when this returns 101, and nothing
        // is sent.
        if (iScriptID < 0 || iScriptID > 99 || iNumScripts < 0 || iNumScripts > 99 || sData == null)
            return 101;

        // Frame is "C25", a 2-digit script id, a clear flag ('0' clears, '1' keeps), a 2-digit
        // script count, a 3-digit byte count and the hex text. That is 11 header bytes plus one
        // byte per hex character.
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

        // Byte count is half the hex length. Example: "A1B2" gives "002" and a 15-byte frame.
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
        // Reads two bytes as an unsigned big-endian value. Example: 0x01 0x2C gives 300. startByte
        // + 1 must be inside data.
        return ((int) (data[startByte] & 0xFF) * 256) + (int) (data[startByte + 1] & 0xFF);
    }

    //******************************************************************************************************************
    private static byte[] DoubleToBCDCentBytes(double dValue) {
        // Example: 12.5 becomes "1250", giving 0x12 0x50. 1.05 becomes "105", which is padded to
        // "0105" so the hex string has an even length.
        String s = String.format("%.2f", dValue).replace(".", "");
        if (s.length() % 2 == 1)
            s = "0" + s;
        return FromHexString(s);
    }

    //******************************************************************************************************************
    private static byte IntToBCD(int iVal) {
        // Packs two decimal digits into one byte, so 12 gives 0x12. Values of 99 and above give
        // 0xFF.
        byte u8Byte = (byte) 0xFF;

        if (iVal < 99) {
            u8Byte = (byte) (byte) (iVal / 10);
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
        currentCommand = "C30";
        waitingForResponse = true;
        responseCode = -5;
        // Negative amounts return -5 before any frame is built. currentCommand is already set at
        // that point.
        if (dAmount < 0 || dOtherAmount < 0)
            return responseCode;
        boolean rc = false;
        byte pu8Data[] = new byte[29];

        pu8Data[0] = 0x43;
        pu8Data[1] = 0x33;
        pu8Data[2] = 0x30;
        // Length placeholder, filled in once the optional amount fields are known.
        pu8Data[3] = 0x00;
        pu8Data[4] = 0x00;

        //Set Timeout to iTimeout
        pu8Data[5] = (byte) 0xC1;
        pu8Data[6] = 0x01;
        // Timeouts above 255 do not fit one byte, so 0x30 is sent in their place.
        pu8Data[7] = (byte) ((iTimeout > 255) ? 0x30 : iTimeout);

        //Set requested services to Accounts
        pu8Data[8] = (byte) 0xC1;
        pu8Data[9] = 0x01;
        pu8Data[10] = 0x01;

        //Set transaction date YYMMDD
        pu8Data[11] = (byte) 0xC1;
        pu8Data[12] = 0x03;
        // The date and time fields are fixed values and are not read from the clock.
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
        pu8Data[23] = (byte) 0x00;

        //Set language code as ASCII digit
        pu8Data[24] = (byte) 0xC1;
        pu8Data[25] = 0x01;
        // Yields an ASCII digit only for iLangCode 0 to 9.
        pu8Data[26] = (byte) (0x30 + iLangCode);

        //Set transaction flags
        pu8Data[27] = (byte) 0xC1;
        pu8Data[28] = 0x00;
        // With a zero amount, both amount fields are left out entirely.
        if (dAmount > 0.00) {

            //Transaction Amount in whole cents
            pu8Data = ByteArrayAppend(pu8Data, 0xC1);
            pu8Data = ByteArrayAppend(pu8Data, 0x04);

            String amtStr = convertToCurrency(dAmount);
            amtStr = amtStr.replace(".", "");
            // Example: a string "12.34" becomes 1234 and is written big-endian as 00 00 04 D2.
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

        // The length counts everything after the 3-byte command and the 2-byte length field
        // itself. The base frame of 29 bytes gives 24, and 41 with amounts gives 36.
        pu8Data[3] = (byte) ((pu8Data.length - 5) >> 8);
        pu8Data[4] = (byte) (pu8Data.length - 5);

        sendDataLRC(pu8Data, 2);
        myLockCode = 31000;
        // rc is always false here because a frame is always sent at this point.
        return returnResponseCode(rc);
    }

    //******************************************************************************************************************
    public int completeOnlineEMV(int iHostDecision, boolean bDisplayResult, HashMap<String, byte[]> tags) {
        return C34(iHostDecision, bDisplayResult, tags);
    }

    //******************************************************************************************************************
    public int C34(int iHostDecision, boolean bDisplayResult, HashMap<String, byte[]> tags) {
        currentCommand = "C34";
        waitingForResponse = true;
        boolean rc = true;

        // With null tags, nothing is sent and true is passed to returnResponseCode.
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
            pu8Data[6] = (byte) 0x01; //Length
            pu8Data[7] = (byte) iHostDecision; //(0= Force Reversal, 1 = Approve, 2 = Unable to Go Online)

            pu8Data[8] = (byte) 0xC1; //C1
            pu8Data[9] = (byte) 0x01; //Length
            pu8Data[10] = (byte) ((bDisplayResult) ? 0x01 : 0x00); //When sending C1, Terminal display the icc response to transaction results

            pu8Data[11] = (byte) 0xE1; //E1
            // The E1 length is one byte, so pu8Params must stay under 256 bytes for it to match.
            pu8Data[12] = (byte) pu8Params.length;

            pu8Data = ByteArrayAppend(pu8Data, pu8Params);

            // Excludes "C34" and the two length bytes themselves.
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
        currentCommand = "C36";
        waitingForResponse = true;
        boolean rc = true;

        // A null or empty list sends nothing and passes true to returnResponseCode.
        if (psTags != null && psTags.length > 0) {
            rc = false;

            byte pu8Tags[] = RetrieveTags(psTags);
            byte pu8Param[] = new byte[pu8Tags.length + 2];

            pu8Param[0] = (byte) 0xE1;
            pu8Param[1] = (byte) pu8Tags.length;

            pu8Param = ByteArrayAppend(pu8Param, pu8Tags);

            byte pu8Data[] = new byte[pu8Param.length + 5];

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
        currentCommand = "I02";
        waitingForResponse = true;
        // Frame is "I02", FS, first message, FS, second message. Example: "AB" and "C" give 8
        // bytes. Both messages must be non-null. insertByte grows the array if getBytes yields
        // more bytes than characters.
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
        boolean rc = false;
        myLockCode = 31000;
        return returnResponseCode(rc);
    }

    //******************************************************************************************************************
    public int I02() {
        currentCommand = "I02";
        waitingForResponse = true;
        byte pu8Data[] = new byte[3];
        int iIndex = 0;
        pu8Data[iIndex++] = 0x49;//'I'
        pu8Data[iIndex++] = 0x30;//'0'
        pu8Data[iIndex++] = 0x32;//'2'

        sendDataLRC(pu8Data, 2);
        boolean rc = false;
        myLockCode = 31000;
        return returnResponseCode(rc);
    }

    //******************************************************************************************************************
    public int displayMessage(String sMsg, boolean bClearScreen) {
        return Z2(sMsg, bClearScreen);
    }

    //******************************************************************************************************************
    public int Z2(String sMsg, boolean bClearScreen) {
        currentCommand = "Z2";
        waitingForResponse = false;
        responseCode = 0;

        // A null message or one longer than 16 characters sends nothing, and the method still
        // returns 0.
        if (sMsg != null && sMsg.length() <= 16) {

            int iLength = sMsg.length() + 2;
            if (bClearScreen)
                iLength++;
            byte pu8Data[] = new byte[iLength];

            int iIndex = 0;
            pu8Data[iIndex++] = 'Z';
            pu8Data[iIndex++] = '2';
            // The clear-screen byte goes before the text, so the display clears before the text is
            // shown.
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
        currentCommand = "Z8";
        waitingForResponse = false;
        // Null or empty prompts become a single space, so a prompt is always sent.
        if (sPrompt == null)
            sPrompt = " ";
        if (sPrompt.length() == 0)
            sPrompt = " ";
        responseCode = 0;

        // Prompts longer than 16 characters send nothing.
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
        currentCommand = "Z8";
        waitingForResponse = false;
        responseCode = 0;

        byte pu8Data[] = new byte[3];

        int iIndex = 0;
        pu8Data[iIndex++] = 'Z';
        pu8Data[iIndex++] = '8';
        // Sends Z8 followed by a single zero byte instead of prompt text.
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

        currentCommand = "Z3";
        waitingForResponse = false;
        responseCode = 0;

        //first line holds at most 16 characters
        if (sMsg != null && sMsg.length() <= 16) {

            // ASCII count of lines: '1', or '2' when sMsg2 is non-empty. sMsg2 must not be null.
            // Its length is not limited here.
            char numMsg = '1';
            // The 3 covers 'Z', '3' and the count byte. Example: "HI" and "OK" without clear give
            // 2 + 3 + 3 = 8 bytes.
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

        currentCommand = "Z50";
        waitingForResponse = true;
        boolean rc = true;

        // If any value is out of range, nothing is sent and true is passed to returnResponseCode.
        if (iEchoFlag >= 0 && iEchoFlag <= 9 && iTimeout >= 0 && iTimeout <= 255 && iMaxLen >= 0 && iMaxLen <= 99) {
            rc = false;
            String sEchoFlag = String.valueOf(iEchoFlag);
            String sTimeout = String.format("%03d", iTimeout);
            String sMaxLen = String.format("%02d", iMaxLen);

            int iIndex = 0;
            // Example: echo 1, timeout 30, max length 12 gives "Z50103012", 9 bytes.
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
        currentCommand = "Z60";
        waitingForResponse = true;
        boolean rc = true;

        if (sAccountNumber != null) {
            // Account numbers must be 8 to 19 characters. Outside that range, or when null,
            // nothing is sent and true is passed to returnResponseCode.
            if (sAccountNumber.length() >= 8 && sAccountNumber.length() <= 19) {
                rc = false;
                byte pu8Data[] = new byte[4 + sAccountNumber.length()];
                pu8Data[0] = 0x5A;
                pu8Data[1] = 0x36;
                pu8Data[2] = 0x30;
                // Frame is "Z60." followed by the account number.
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
}
