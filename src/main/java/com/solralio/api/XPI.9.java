package com.solralio.api;

import android.app.Activity;
import android.os.AsyncTask;
import java.util.HashMap;

/**
 * The nested data classes are inner, not static, so each one needs an XPI instance to create, e.g.
 * xpi.new DataPacket().
 */
public class XPI extends Activity {

    private BluetoothChatService mChatService = null;
    /**
     * This flag is static and shared by every XPI instance. In this file it is written only by
     * timerThread.onPostExecute, so it reflects the last finished check, not the live link.
     */
    public static boolean BT_Connected = false;

    public class VFIEMVCompletionData {
        public HashMap<String, byte[]> emvTags = null;

        /**
         * Clear drops the map reference instead of emptying it, so readers must handle a null
         * emvTags. A map shared with other code is left unchanged.
         */
        public void Clear() {
            emvTags = null;
        }

    }

    public class VFIEMVTags {
        public HashMap<String, byte[]> emvTags = null;

        public void Clear() {
            emvTags = null;
        }

    }

    public class VFIEMVAuthorization {
        public int pinSuccessful;
        public HashMap<String, byte[]> emvTags = null;

        public void Clear() {
            pinSuccessful = 0;
            emvTags = null;
        }

    }

    /**
     * Waits for the given delay on a background thread, then updates BT_Connected on the UI thread
     * in onPostExecute.
     */
    private class timerThread extends AsyncTask<Integer, Void, String> {

        /**
         * Expects at least one argument, the delay in milliseconds. A missing or null argument
         * throws inside the try, so the sleep is skipped and onPostExecute runs at once.
         */
        @Override
        protected String doInBackground(Integer... powerMode) {
            try {
                // An interrupt ends the sleep early without an error, so the state check can
                // happen before the full delay.
                Thread.sleep(powerMode[0]);
            } catch(Exception e){}

            return "";
        }
        @Override
        protected void onPostExecute(String result) {
            // after the delay, refresh the Bluetooth connection state
            if (mChatService !=null){

                // A service that exists but reports no connection is stopped before the flag is
                // cleared.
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

    public interface CommDataDel {
        void commDataDel(DataPacket args);
    }

    /**
     * One unit of communication data. Clear returns Channel to 0 and IsTransmit to false.
     */
    public class DataPacket {
        public byte[] Data;
        public boolean IsTransmit;
        public int Channel;

        public void Clear() {
            Data = null;
            IsTransmit = false;
            Channel = 0;
        }
    }


    public interface DownloadBytesDel {
        void downloadBytesDel(DownloadBytesArgs args);
    }

    public class DownloadBytesArgs {
        public int CompletedBytes;
        public int TotalBytes;

        /**
         * After Clear, TotalBytes is 0, so any progress ratio must guard against dividing by zero.
         * For example, 512 of 2048 bytes gives 25%.
         */
        public void Clear() {
            CompletedBytes = 0;
            TotalBytes = 0;
        }
    }

    public interface DownloadInfoDel {
        void downloadInfoDel(String item);
    }

    public interface MSRDataDel {
        void msrDataDel(MSREventArgs args);
    }

    public class MSREventArgs {
        public String PAN;
        public String Month;
        public String Year;
        public String Track1;
        public String Track2;

        public void Clear() {
            PAN = null;
            Month = null;
            Year = null;
            Track1 = null;
            Track2 = null;
        }

    }

    public class VFIEncryptionData {
        public byte[] macBlock;
        public byte[] pinBlock;
        public String pinBlockStr;
        public String serialNumber;
        public int accountSelection;

        public void Clear() {
            macBlock = null;
            pinBlock = null;
            pinBlockStr = null;
            serialNumber = null;
            accountSelection = 0;
        }
    }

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

        /**
         * isTapped is reset to false along with the fields that are set to null, so a cleared
         * holder never reports a tapped card.
         */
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

        /**
         * Unlike the other Clear methods, this one sets the int fields to -1 rather than 0. Code
         * that checks whether a field was ever filled must compare against -1.
         */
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

    public class VFISoftwareVersion {
        public String AppMajor,
        AppMinor, AppBuild, OSPlatform, OSID, OSVersion, OSSubVersion;

        public void Clear() {

            AppMajor = null;
            AppMinor = null;
            AppBuild = null;
            OSPlatform = null;
            OSID = null;
            OSVersion = null;
            OSSubVersion = null;
        }
    }

    public class VFIDiagnostics {
        public String osversion,
                xpiVersion,
                vxciVersion,
                emvVersion,
                ctlsReaderFirmwareVersion,
                vspVersion,
                pinpadSerialNumber;

        public void Clear() {
            osversion = null;
            xpiVersion = null;
            vxciVersion = null;
            emvVersion = null;
            ctlsReaderFirmwareVersion = null;
            vspVersion = null;
            pinpadSerialNumber = null;
        }
    }

    public class VFIKeypadVersion {
        public String Processor;
        public String BootloaderMajor;
        public String BootloaderMinor;
        public String FirmwareMajor;
        public String FirmwareMinor;

        public void Clear() {
            Processor = null;
            BootloaderMajor = null;
            BootloaderMinor = null;
            FirmwareMajor = null;
            FirmwareMinor = null;
        }
    }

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
         * Clear sets every numeric setting to 0 and every string setting to null. It keeps no
         * defaults, so all values must be filled in again before reuse.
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
