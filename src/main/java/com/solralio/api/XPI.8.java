package com.solralio.api;

import android.app.Activity;
import java.util.ArrayList;

public class XPI extends Activity {

	public class DataPacket {

		public int Channel;
		public byte[] Data;
		public boolean IsTransmit;

		public void Clear() {
			IsTransmit = false;
			Channel = 0;
			Data = null;
		}
	};

	public class MSREventArgs {

		public String Month;
		public String PAN;
		public String Track1;
		public String Track2;
		public String Year;

		public void Clear() {
			PAN = null;
			Month = null;
			Track1 = null;
			Year = null;
			Track2 = null;
		}
	};

	public String currentCommand;
	public byte[] getEMVTagResponse;
	public boolean hostPowerMode;
	public int batteryPercent;
	public boolean keypadStateON;
	public String promptResponse;
	public String sStringResponse;

	public byte[] ack;
	int lastLRC;
	boolean newPacket;
	boolean waitingForResponse;
	public int lastInputChannel;

	public byte[] nak;
	public int responseCode;
	public VFIDiagnostics vfiDiagnostics;
	public VFISoftwareVersion vfiSoftwareVersion;
	public VFIDataEntry vfiDataEntry;
	public VFIEncryptionData vfiEncryptionData;
	public VFIEMVCompletionData vfiEMVCompletionData;
	public VFIEMVAuthorization vfiEMVAuthorization;
	public VFIEMVTags vfiEMVTags;
	public VFICardData vfiCardData;
	public VFIKeypadVersion vfiKeypadVersion;
	public String sCAPKFile;
	public double currentSurcharge;
	private BluetoothChatService mChatService;

	public ArrayList<byte[]> C2Array;

	private void processStream(byte[] input, int length, Object datalockReturn)
	{
		int offset = 0;
		int preOffset = 0;

		// Optional channel prefix "=2" .. "=5"
		if (length > 1)
		{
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

		byte[] bb = new byte[length];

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

		if (length > 4)
		{
			lastLRC = (input[length - 1] + input[length - 2] + input[length - 3] + input[length - 4]);
		}

		int y = 0;
		int c2chars = 0;
		int x = 0;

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
						lastInputChannel = input[x] - 0x30;

						String message = new String("New Channel: " + String.valueOf(lastInputChannel));
						setDownloadInfoDel(message);

					}
					else if (input[x + 1] == 'e')
					{
						c2chars++;
						c2chars++;
						c2chars++;
						x++;
						x++;

						// Process the error message
						String message = new String("Found Error: " + (input[x] - 0x30));
						setDownloadInfoDel(message);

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

		if (y == 0)
		{
			String message = new String("No More Data");
			setDownloadInfoDel(message);
		}
		else
		{
			String message = new String("TRIM PACKET: ================\n" + ToHexString(bb) + "\n" + "+++++++++++++++++++\n");
			setDownloadInfoDel(message);

			message = new String("TRIM PACKET: ================\n" + ToASCIIString(bb, 0, bb.length) + "\n" + "+++++++++++++++++++\n");
			setDownloadInfoDel(message);

			byte[] data = validatedData(bb, y);
			String sData = byteToString(data);
			if (sData == null)
			{
				sData = "";
			}
			responseCode = -3;
			if (data != null)
			{
				mChatService.write(ack);
				DataPacket dp2 = new DataPacket();
				dp2.IsTransmit = true;
				dp2.Data = data;
				dp2.Channel = lastInputChannel;

				setcommDataDel(dp2);

				if (data.length > 10)
				{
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
					if (sData.startsWith("C31"))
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

						if (C2Array.size() > 0)
						{
							vfiCardData.track2 = C2Array.get(0);
						}
						if (C2Array.size() > 1)
						{
							vfiCardData.track1 = C2Array.get(1);
							
							String Tk1 = ToASCIIString(vfiCardData.track1, 0, vfiCardData.track1.length);
							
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
							if (vfiCardData.track2.length > 40)
							{
								String Ten = ToASCIIString(vfiCardData.track2, 0, vfiCardData.track2.length);
								vfiCardData.track2 = FromHexString(Ten);
							}
							String Ten = ToASCIIString(vfiCardData.track2, 0, vfiCardData.track2.length);

							if (Ten.length() > 10)
							{
								if (vfiCardData.accountNumber == null)
								{
									String[] sTracks = Ten.split("=");
									if (sTracks.length == 2)
									{
										vfiCardData.accountNumber = sTracks[0].substring(1);
										vfiCardData.expiryDate = sTracks[1].substring(0, 4);
									}
								}
								else if (vfiCardData.accountNumber.length() < 10)
								{
									String[] sTracks = Ten.split("=");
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
					if (data.length > 4)
					{
						responseCode = (data[0] - 0x30) * 10 + (data[1] - 0x30);
						if (data[data.length - 1] == 0x1C)
						{
							promptResponse = sData.substring(2, sData.length() - 2);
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
					if (data.length > 3)
					{
						responseCode = 0;
						vfiEncryptionData.serialNumber = sData.substring(3, sData.length() - 19);
						vfiEncryptionData.pinBlockStr = sData.substring(3 + vfiEncryptionData.serialNumber.length());
						vfiEncryptionData.pinBlock = FromHexString(vfiEncryptionData.pinBlockStr);
					}
				}

				else if (currentCommand.equals("Z62"))
				{
					if (data.length > 3)
					{
						responseCode = 0;
						vfiEncryptionData.serialNumber = sData.substring(3, sData.length() - 19);
						vfiEncryptionData.pinBlockStr = sData.substring(3 + vfiEncryptionData.serialNumber.length());
						vfiEncryptionData.pinBlock = FromHexString(vfiEncryptionData.pinBlockStr);
					}
				}

				else if (currentCommand.equals("S16"))
				{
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

					responseCode = (data[0] - 0x30) * 10 + (data[1] - 0x30);
					if (data.length > 4)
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

				else if (currentCommand.equals("00"))
				{
					responseCode = (data[0] - 0x30) * 10 + (data[1] - 0x30);
				}
				else if (currentCommand.equals("D11"))
				{
					responseCode = (data[0] - 0x30) * 10 + (data[1] - 0x30);

					if (data.length > 2)
					{
						sCAPKFile = sData.substring(2);
					}
				}

				waitingForResponse = false;
				synchronized (datalockReturn)
				{
					datalockReturn.notify();
				}
			}
		}
	}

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
}
