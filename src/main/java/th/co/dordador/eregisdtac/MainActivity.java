/*
 * Hosts a Cordova web page and bridges it to a card reader: it loads the web app, exposes a
 * swipeClass object to page script, and relays reader events back as JavaScript calls. Reader
 * callbacks are posted to a Handler, which runs on the thread that built swipeClass and dispatches
 * on the reader's current event: plug and power status, magnetic-stripe reads that are decoded and
 * split into card fields, and chip responses that drive a numbered command sequence. readCardData
 * starts that sequence by powering on the chip, and each answered command sends the next one while
 * filling a single CardData that is pushed to the page. The byte and hex helpers turn raw reader
 * bytes into the strings stored in those fields.
 */
package th.co.dordador.eregisdtac;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.seldelia.aes.CBC256Cipher;
import com.seldelia.bypass.SwifmCmd;
import com.seldelia.bypass.SwifmPkt;
import com.seldelia.handler.SChipCmd;
import com.seldelia.handler.SEvent;
import com.seldelia.handler.SResult;
import com.seldelia.handler.SwipeHandler;
import com.seldelia.manager.SwipeManager;
import com.seldelia.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.cordova.DroidGap;

import th.co.dordador.IDCardData.CardData;

public class MainActivity extends DroidGap  {
    /**
     * These three reader objects are created by the swipeClass constructor, not here, so onDestroy
     * and dispatchKeyEvent depend on onCreate having built a swipeClass first.
     */
    SwipeManager swipeManager;
    SwipeHandler swipeHandler;
    SwifmPkt swipePkt;

    /**
     * 1 << 8 = 256, one slot for every possible byte value.
     */
    private final static int BYTE_RANGE = (1 << Byte.SIZE);
    private static byte[] allBytes = new byte[BYTE_RANGE];
    private static char[] byteToChars = new char[BYTE_RANGE];
    
    static {
        // allBytes holds -128..127 in order, so the slot for byte b is b + 128; for example, byte
        // -128 goes to slot 0 and byte 0 to slot 128.
        for(int i = Byte.MIN_VALUE; i <= Byte.MAX_VALUE; ++i) {
            allBytes[i - Byte.MIN_VALUE] = (byte)i;
        }
        String allBytesString;
        // Decodes the first 255 bytes with the platform default charset, and the decoded
        // characters are then copied one per slot into byteToChars.
        allBytesString = new String(allBytes, 0, BYTE_RANGE - 1);
        for (int i = 0; i < BYTE_RANGE - 1; ++i) {
            byteToChars[i] = allBytesString.charAt(i);
        }
      
    }
    /**
     * Reads two hex digits per output byte; a trailing odd digit is ignored. For example, "1a2f"
     * gives len 2, r[0] = (1 << 4) | 10 = 0x1A and r[1] = 0x2F.
     */
    public byte[] fromHexString(String s) {
        int len = s.length() / 2;
        byte[] r = new byte[len];
        for (int i = 0; i < len; i++) {
            r[i] = (byte) ((Character.digit(s.charAt(i * 2), 0x10) << 4) | Character
                    .digit(s.charAt(i * 2 + 1), 0x10));
        }
        return r;
    }
    
    public String toHexString(byte[] fieldData) {
    	
        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < fieldData.length; i++) {
            // Masking with 0xff turns a negative byte into 0..255 before formatting, so byte -1
            // becomes "ff" rather than a sign-extended value.
            int b = fieldData[i] & 0xff;
            // Integer.toHexString gives a single digit for values up to 15, so byte 0x0A would
            // become "a" without this pad; with it the result is "0a" and every byte takes exactly
            // two characters.
            if (b <= 0xf)
            	hexString.append("0");  // zero left pad the value
            hexString.append(Integer.toHexString(b));
        }
        return hexString.toString();
    }
    
    public final String toAsciiString3(byte[] buffer, int startPos, int length) {

        int readpoint;
        char[] charArray = new char[length];

        readpoint = startPos;
        for (int i = 0; i < length; ++i) {
            // Adding 1 << 7 (128) shifts the signed byte into the table's 0..255 index, matching
            // how the static block filled it.
            charArray[i] = byteToChars[buffer[readpoint] + (1 <<7)];
            readpoint++;
        }
        return new String(charArray);
    }

    /**
     * Decodes Thai text with the windows-874 code page and removes every space, so the result has
     * no padding or separators. Bytes 0x90 and 0 are first turned into spaces and are therefore
     * removed too. This rewrites the caller's array in place. If decoding throws, the exception
     * message is returned in place of the text.
     */
    public String byteArrayToUnicodeString(byte[] baByte) {

        for (int i = 0; i < baByte.length; i++) {

            if (baByte[i] == (byte) 0x90 || baByte[i] == 0) {
                baByte[i] = 0x20;
            }
        }
        String strData;
        try {
            strData = new String(baByte, "windows-874").replace(" ", "");
        } catch (Exception e) {
            strData = e.getMessage();
        }

        return strData;
    }

    /**
     * Same byte cleanup and decoding as byteArrayToUnicodeString, but the spaces are kept, so
     * names keep their word breaks and fixed-width fields keep their positions.
     */
    public String byteArrayToUnicodeStringForNameTH(byte[] baByte) {

        for (int i = 0; i < baByte.length; i++) {

            if (baByte[i] == (byte) 0x90 || baByte[i] == 0) {
                baByte[i] = 0x20;
            }
        }
        String strData;
        try {
            strData = new String(baByte, "windows-874");
        } catch (Exception e) {
            strData = e.getMessage();
        }

        return strData;
    }

    // convert a byte array to a string through the byte-to-char table
    public final String toAsciiString(byte[] buffer) {

        return toAsciiString3(buffer, 0, buffer.length);
    }

    public final String toAsciiString2(byte[] buffer, int startPos, int length) {

       // Unlike the other toAsciiString variants, this uses the platform default charset directly
       // rather than the byte-to-char table.
       return new String(buffer, startPos, length);
    }

    // convert a byte array range to a string through the byte-to-char table
    public final String toAsciiString(byte[] buffer, int startPos, int length) {

        // Gives the same result as toAsciiString3, building it with a StringBuffer instead of a
        // char array.
        StringBuffer result = new StringBuffer();
        int endPoint = startPos + length;

        for (int i = startPos; i < endPoint; ++i) {
            result.append(byteToChars[buffer[i] + (1 <<7)]);
        }
        return result.toString();
    } 
    
    /**
     * Maps each 4-bit digit value 0..15 to one character, so each byte must be within 0..15 to
     * index the table. For example, bytes {1, 2, 10, 13} become "12*-".
     */
    public String tr3ToString(byte[] d)
    {
        int len = d.length;
        char[] IATA = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '+', ',', '-', '.', '/' };
        char[] ret = new char[len];        

        for (int i = 0, idx = 0; i < len; i++)
            ret[idx++] = IATA[d[i]];

        return new String(ret);
    }

    /**
     * Returns the first line of settingCordova.txt in external storage. It returns "" when the
     * file is absent or a read fails, and null when the file is empty, because readLine returns
     * null at end of file.
     */
    private String getUrlAddressOnload() {
    		String UrlAddressOnload = "";
    		File sdcard = Environment.getExternalStorageDirectory();
    		File file = new File(sdcard, "settingCordova.txt");
    		if (file.exists()) {
    			try {
    				BufferedReader br = new BufferedReader(new FileReader(file));
    				UrlAddressOnload = br.readLine();
    			} catch (IOException e) {
    
    			}
    	        }
    	return UrlAddressOnload;
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.loadUrl("https://test.webapp.example/app");
		
		// appView is the WebView created by the Cordova activity, which is available once loadUrl
		// has run.
		WebSettings webSettings = appView.getSettings();
		
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);

		// Page script reaches the reader through window.swipeClass. Constructing it also creates
		// swipeManager and swipeHandler and starts watching the reader.
		appView.addJavascriptInterface(new swipeClass(appView, this), "swipeClass");
	}    
    
	@Override
	public void onDestroy() {
		 // Relies on swipeHandler set by the swipeClass constructor during onCreate.
		 swipeHandler.Destroy();
	        super.onDestroy();
	    }

	@Override
    public boolean dispatchKeyEvent (KeyEvent event) {
        // Keys the reader handler claims are consumed here, and all other keys go through normal
        // activity dispatch.
        return  swipeHandler.HookKeyEvent(event) ? true : super.dispatchKeyEvent(event);
    }
	
	
	/**
	 * Keeps the state of one card read. CommandSendIndex records which chip command was sent last:
	 * -1 power-on, 0 select application, 1 card generation, 2 ID and Thai name, 3 English name and
	 * birth date, 4 issue and expiry, 5 address, and 100 image chunk.
	 */
	public class swipeClass {
		float volumeCurr;
		float volumeMax;

		static final byte STX = (byte) 0x02;
		static final byte ETX = (byte) 0x03;
		static final byte CATID_REQ = 0x1A;
		static final byte CATID_RESP = 0x1B;
		static final byte CAT_UPDATE = 0x1C;
		static final byte FS = 0x1C;

		boolean isStart = false;
		int CommandSendIndex = 0;
		int IndexDes;
		/**
		 * Card offset passed to each image read command; it is advanced by MaxPermSize after every
		 * chunk.
		 */
		int ParamImage = 0;
		/**
		 * Image bytes still to request, counted down by MaxPermSize per chunk and set to -5 once
		 * the final partial chunk is requested; readCardData restores it to 5 * 1024.
		 */
		int MaxImageDataLenght = 5 * 1024;
		/**
		 * Total image size, so ImageDataLenght % MaxPermSize is the size of the final partial
		 * chunk.
		 */
		int ImageDataLenght = 5 * 1024;
		CardData IdCardData;
		byte ImageData[] = new byte[ImageDataLenght];
		boolean isCompleteGetPic = false;
		boolean isPowerOn = false;
		boolean isGetAllData = false;
		
		/**
		 * Counts power-on retries after a no-response status; once it exceeds 10, the handler
		 * reports an error instead of processing the message.
		 */
		int iErrorLoop = 0;
		int CardGen = 0;
		int MaxPermSize = 0;

		private WebView mainView = null;

		/**
		 * The handler and callback field initializers run before this body, so callback is already
		 * non-null when it is registered below. The callback is registered before StartWatching so
		 * no early reader event is lost.
		 */
		swipeClass(WebView mainview, Context activity) {
			mainView = mainview;
			swipeManager = new SwipeManager();
			
			Log.e("JNI", swipeManager.GetJniVersion());
			
			swipeHandler = new SwipeHandler(activity);
			swipePkt = new SwifmPkt();

			swipeHandler.SetDecodeType(SwipeHandler.DECODE_CHIP);
			swipeHandler.setOnEventSwipeCallback(callback);
			swipeHandler.HookAction((Activity) activity);

			swipeHandler.setForce(2048, 7, 1);
			
			swipeHandler.StartWatching();
			ParamImage = 0;
		}
		
		
		public void showStatus(String status) {
			// Calls the page's showStatus function with a one-field JSON object built by string
			// concatenation.
			mainView.loadUrl("javascript:showStatus({\"Status\":\""+ status + "\"});");
		}	
		
		public void onSuccess(String status) {
			mainView.loadUrl("javascript:showStatus({\"Status\":\""+ status + "\"});");
		}	
		
		public void onSuccessMagnetic(CardData obj) {
			// Magnetic results go to a separate page function, setDataFromReadMagnetic;
			// isGetAllData is passed through to toJSONString.
			mainView.loadUrl("javascript:setDataFromReadMagnetic(" + obj.toJSONString(isGetAllData) + ");");
		}	
		
		public void onSuccess(CardData obj) {
			mainView.loadUrl("javascript:onSuccess(" + obj.toJSONString(isGetAllData) + ");");
		}	
		
		public void onError(String errorMSG) {
			mainView.loadUrl("javascript:onError({\"ErrorMSG\":\"" + errorMSG + "\"});");
		}	
		
		/**
		 * Starts a chip read. It sends power-on with CommandSendIndex -1, so the first data-block
		 * response moves the sequence to select application. It then resets the image counters and
		 * the error count, and records whether the image is wanted (getImage > 0).
		 */
		public void readCardData(int getImage) {
			
		     byte[] pkts = swipePkt.makeIccData(SwifmCmd.SWIFM_REQ_ICC_POWERON, null, 0);
			
		     CommandSendIndex = -1;
		     swipeHandler.sendData(SChipCmd.CHIP_CMD_BYPASS, pkts);	
		     
		     IdCardData = new CardData();
		     isCompleteGetPic = false;
		     IndexDes = 0;
		     // 0x179 is 377; step 1 overwrites this from the card generation anyway.
		     ParamImage = 0x179;
		     MaxImageDataLenght = 5 * 1024;
		     iErrorLoop = 0;
		     
		     if (getImage > 0) isGetAllData = true;
		     else  isGetAllData = false;
			
		}
		
		
		

		/**
		 * A Handler built with no arguments binds to the looper of the constructing thread, so all
		 * WebView calls below run there. Each message carries no data used here: the current event
		 * and result are read back from swipeHandler.
		 */
		public Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Log.e("SwipeApp", "handleMessage " + swipeHandler.getEvent());
				
				// The message that trips the limit is consumed as the error report and is not
				// processed.
				if (iErrorLoop > 10) {
					iErrorLoop = 0;
					Log.e("SwipeApp", "Error loop more than 10");
					onError("Error on read app");
				}
				else {
				
				switch (swipeHandler.getEvent()) {

				case SEvent.SEVENT_UNPLUG:
					showStatus("เครื่องอ่านบัตรถูกถอดแล้ว");
					break;
				case SEvent.SEVENT_PLUG:
					showStatus("ติดตั้งเครื่องอ่านบัตรแล้ว");
					break;
				case SEvent.SEVENT_EMV_CONTROL:
					switch (swipeHandler.GetResult()) {
					case SResult.SRESULT_ICCARD_INSERT:
						showStatus("Insert");
						break;
					case SResult.SRESULT_ICCARD_EJECT:
						showStatus("Eject");
						break;
					case SResult.SRESULT_POWER_ON:
						showStatus("เครื่องอ่านบัตรพร้อมใช้งาน");
						break;
					case SResult.SRESULT_POWER_OFF:
						showStatus("ปิดเครื่องอ่านบัตรแล้ว");
						break;
					default:
						showStatus("Unknown " + swipeHandler.GetResult());
						break;
					}
					break;
				case SEvent.SEVENT_EMV_MSR:
					switch (swipeHandler.GetResult()) {
					default:
						break;
 					case SResult.SRESULT_ERROR_FRAME:
					case SResult.SRESULT_ERROR_PARITY:
					case SResult.SRESULT_MSR_EMPTY:
					case SResult.SRESULT_LRC:
						break;

					case SResult.SRESULT_OK:

						// A stripe swipe starts a fresh CardData, discarding any partly filled
						// chip data.
						IdCardData = new CardData();
						
						
						byte[] tr1 = swipeManager.GetTrack1();
						
						System.out.println("Track1:" + tr1);
						
						byte[] tr3 = swipeManager.GetTrack3();
						System.out.println("Track3:" + tr3);
						
						
						// Track 2 is read in encrypted form and decrypted before storing; the
						// length is logged rather than the value.
						String strTemp = CBC256Cipher.McpDecode(swipeManager.GetEncryptTrack2());
						IdCardData.setTrack2(strTemp);
						System.out.println("Track2 length:" + (strTemp == null ? 0 : strTemp.length()));
						
						// The track length doubles as a status code: the listed MSR_READ values
						// report read errors, and any other length is treated as real track data.
						switch (tr1.length) {
						case SResult.MSR_READ_LRCERROR:
							showStatus("LRC ERROR");
							break;
						case SResult.MSR_READ_PARITYERROR:
							showStatus("PARITY ERROR");
							break;
						case SResult.MSR_READ_NOENDCODE:
							showStatus("ไม่มีพบจุดสิ้นสุดของข้อมูล Track1");
							break;
						case SResult.MSR_READ_NOSTARTCODE:
							showStatus("ไม่มีพบจุดเริ่มต้นของข้อมูล  Track1");
							break;
						case SResult.MSR_READ_NODATA:
							showStatus("ไม่มีข้อมูล Track1");
							break;
						case SResult.MSR_READ_EMPTY:
							showStatus("ไม่มีข้อมูล Track1");
							break;

						default:
							Log.e("SwipeMsr",
									"Track I BIN :" + Utils.toHexString(tr1));
							Log.e("SwipeMsr",
									"Track I IATA:" + Utils.toIATA(tr1));
							IdCardData.setTrack1(Utils.toIATA(tr1));
							break;
						}						
																		
						switch (tr3.length) {
						case SResult.MSR_READ_LRCERROR:
							showStatus("LRC ERROR");
							break;
						case SResult.MSR_READ_PARITYERROR:
							showStatus("PARITY ERROR");
							break;
						case SResult.MSR_READ_NOENDCODE:
							showStatus("ไม่มีพบจุดสิ้นสุดของข้อมูล Track3");
							break;
						case SResult.MSR_READ_NOSTARTCODE:
							showStatus("ไม่มีพบจุดเริ่มต้นของข้อมูล  Track3");
							break;
						case SResult.MSR_READ_NODATA:
							showStatus("ไม่มีข้อมูล Track3");
							break;
						case SResult.MSR_READ_EMPTY:
							showStatus("ไม่มีข้อมูล Track3");
							break;
						default:					
							// The track 3 format decides the decoding: type 2 uses 4-bit digits
							// through tr3ToString, type 1 uses IATA characters, and any other type
							// leaves track 3 unset.
							if (swipeManager.GetTrack3Type() == 2) {
								Log.e("SwipeMsr", "Track III BIN :"+ Utils.toHexString(tr3));
								Log.e("SwipeMsr", "Track III ABA2:"+ Utils.toHexString(tr3));
								IdCardData.setTrack3(tr3ToString(tr3));
							}
							else if (swipeManager.GetTrack3Type() == 1) {
								Log.e("SwipeMsr", "Track III BIN :"+ Utils.toHexString(tr3));
								Log.e("SwipeMsr", "Track III IATA:"+ Utils.toIATA(tr3));
								IdCardData.setTrack3(Utils.toIATA(tr3));
							}
							break;
						}						
						
					byte retbuff[];
					// The length of the combined stripe data chooses the layout. Under 180
					// characters, it is decoded as is and split into ID, English name and birth
					// date. Otherwise '%' and the curly quotes are first normalized to '#' and
					// straight quotes so the fields split on '#'.
					if (IdCardData.getMagneticData().length() < 180) {
						retbuff = swipePkt.decodeMagnetic(IdCardData.getMagneticData());
					}
					else {
						String tempString = IdCardData.getMagneticData().replace('%', '#');
						tempString = tempString.replace('”', '"');
						tempString = tempString.replace('’', '\'');
						retbuff = swipePkt.decodeMagnetic(tempString);
					}					
						
						
					try {
						// The decoded bytes are read as TIS-620 Thai text.
						String tothai = new String(retbuff, "TIS-620");
						System.out.println(tothai);
						
						String[] ar = tothai.split("#");
						
						// The short layout needs at least 3 '#'-separated fields and the long one
						// at least 8; fewer is reported as a read error.
						if (ar.length < (IdCardData.getMagneticData().length() < 180 ? 3 : 8)) {
							onError("Error on read magnetic");
						}
						else if (IdCardData.getMagneticData().length() < 180) {
							IdCardData.setNationalID(ar[0]);
							IdCardData.setNameEn(ar[1]);
							IdCardData.setBirthDate(ar[2]);
							onSuccessMagnetic(IdCardData);
						}
						else {
							IdCardData.setNationalID(ar[0]);
							IdCardData.setBirthDate(ar[1]);
							// Fields 2..6 of the long layout are joined into one address with ';'
							// between them.
							IdCardData.setAddress(ar[2]);
							IdCardData.setAddress(IdCardData.getAddress() + ";" + ar[3]);
							IdCardData.setAddress(IdCardData.getAddress() + ";" + ar[4]);
							IdCardData.setAddress(IdCardData.getAddress() + ";" + ar[5]);
							IdCardData.setAddress(IdCardData.getAddress() + ";" + ar[6]);
							IdCardData.setName(ar[7]);
							onSuccessMagnetic(IdCardData);
						}
						
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}						
						break;
					}
					break;
				case SEvent.SEVENT_ICCARD_BYPASS:
					 byte[] swifmPkt = swipePkt.GetIccardBypassData();
					
					 Log.e("ByPass", "PKT:" + Utils.toHexString(swifmPkt));
					 // Parses the packet into response type, length, status words and data, which
					 // the getters below read back.
					 swipePkt.Parser(swifmPkt);
					 swipePkt.Print();

					switch (swipePkt.getResp()) {
					case SwifmCmd.SWIFM_RESP_DATABLOCK:

						// Only data blocks with a payload advance the sequence, and any such block
						// resets the error count. The status-word handling after this block runs
						// even for empty blocks.
						if (swipePkt.getLen() > 0) {
							
							iErrorLoop = 0;
							
							// each answered command advances the card read sequence
							if (CommandSendIndex == -1) {
								
								byte[] readRec = swipePkt.makeSelectAppCmd();

								// With SW1 equal to bytes-remaining or 0x6F, no new command is
								// sent. The bytes-remaining case is answered below by a
								// fetch-response command, and its reply comes back at the same
								// CommandSendIndex.
								if ((swipePkt.getSw1() == SwifmPkt.SW1_BYTES_REMAINING)
										|| (swipePkt.getSw1() == 0x6F)) {
								} else {
									CommandSendIndex = 0;
									swipeHandler.sendData(SChipCmd.CHIP_CMD_BYPASS, readRec);
									
									IdCardData = new CardData();
								}
							} else if (CommandSendIndex == 0) {
								
								if ((swipePkt.getSw1() == SwifmPkt.SW1_BYTES_REMAINING)
										|| (swipePkt.getSw1() == 0x6F)) {
								} else {
									byte[] readRec = swipePkt.makeGetCardGenCmd();
									CommandSendIndex = 1;
									swipeHandler.sendData(SChipCmd.CHIP_CMD_BYPASS, readRec);

								}
							} else if (CommandSendIndex == 1) {

								if ((swipePkt.getSw1() == SwifmPkt.SW1_BYTES_REMAINING)
										|| (swipePkt.getSw1() == 0x6F)) {
								} else {
									// Byte 3 of the reply is the generation character. Generation
									// '3' reads with CardGen 26 in 255-byte image chunks from
									// offset 377, and generation '2' with CardGen 12 in 200-byte
									// chunks from offset 379.
									byte gen = swipePkt.getData()[3];
									Log.d("CardApp","CardGen:" + Utils.toHexString(gen));
									
									if (gen == '3') {
										CardGen = 26;
										MaxPermSize = 255;
										ParamImage = 377;
									}
									else if (gen == '2') {
										CardGen = 12;
										MaxPermSize = 200;
										ParamImage = 379;
									}										
									else {
										 Log.e("CardApp", "Error Card generation unsupported");
										 // This break leaves the response-type switch, so no
										 // further command is sent and the read stops at step 1.
										 break;
									}
									
									byte[] readRec = swipePkt.makeReadCardHolderIDNameThCmd(CardGen);
									CommandSendIndex = 2;
									swipeHandler.sendData(SChipCmd.CHIP_CMD_BYPASS, readRec);

								}
							} else if (CommandSendIndex == 2) {

								if ((swipePkt.getSw1() == SwifmPkt.SW1_BYTES_REMAINING)
										|| (swipePkt.getSw1() == 0x6F)) {
								} else {
									String Temp = byteArrayToUnicodeStringForNameTH(swipePkt.getData());
									
									// The first 13 characters are the national ID and the rest,
									// with spaces kept, is the Thai name.
									IdCardData.setNationalID(Temp.substring(0, 13));
									IdCardData.setName(Temp.substring(13,Temp.length()));
									
									byte[] readRec = swipePkt.makeReadCardHolderNameEnBirthDateCmd(CardGen);
									CommandSendIndex = 3;
									swipeHandler.sendData(SChipCmd.CHIP_CMD_BYPASS, readRec);
								}
							} else if (CommandSendIndex == 3) {

								if ((swipePkt.getSw1() == SwifmPkt.SW1_BYTES_REMAINING)
										|| (swipePkt.getSw1() == 0x6F)) {
								} else {
									String Temp = byteArrayToUnicodeString(swipePkt.getData());

									// The birth date is the last 8 characters after spaces are
									// removed. The English name is decoded again with spaces kept
									// and has its last 10 characters dropped.
									IdCardData.setBirthDate(Temp.substring(Temp.length() - 8, Temp.length()));
									Temp = byteArrayToUnicodeStringForNameTH(swipePkt.getData());
									IdCardData.setNameEn(Temp.substring(0, Temp.length()-10));

									byte[] readRec = swipePkt.makeReadCardHolderIssueExpireDateCmd(CardGen);
									CommandSendIndex = 4;
									swipeHandler.sendData(SChipCmd.CHIP_CMD_BYPASS, readRec);
								}
							} else if (CommandSendIndex == 4) {

								if ((swipePkt.getSw1() == SwifmPkt.SW1_BYTES_REMAINING)
										|| (swipePkt.getSw1() == 0x6F)) {
								} else {
									
									String Temp = byteArrayToUnicodeString(swipePkt.getData());

									// After spaces are removed the payload splits at 8 characters
									// from the end: for a 16-character value, the first 8 go to
									// the issue date and the last 8 to the expiry date.
									IdCardData.setIssueDate(Temp.substring(0, Temp.length() - 8));
									IdCardData.setExpiredDate(Temp.substring(Temp.length() - 8, Temp.length()));

									byte[] readRec = swipePkt.makeReadCardholderAddressCmd(CardGen);
									CommandSendIndex = 5;
									swipeHandler.sendData(SChipCmd.CHIP_CMD_BYPASS, readRec);
								}
							} else if (CommandSendIndex == 5) {
								if ((swipePkt.getSw1() == SwifmPkt.SW1_BYTES_REMAINING)
										|| (swipePkt.getSw1() == 0x6F)) {
								} else {
									
									
									String tempAddress = byteArrayToUnicodeString(swipePkt.getData());

									if(CardGen == 12 ) {
										// Generation 12 addresses get a leading '#', so after '#'
										// becomes ';' they begin with a separator.
										tempAddress = "#" + tempAddress;
									}
									
									IdCardData.setAddress(tempAddress.replace('#', ';'));									
									
									if (isGetAllData) {
										// The text fields are reported before the image is
										// fetched, and the picture comes later in a second
										// onSuccess.
										onSuccess(IdCardData);
										
										// Counts the first chunk as requested before it is sent.
										MaxImageDataLenght = MaxImageDataLenght - MaxPermSize;

										byte[] readRec4 = swipePkt.makeReadCardholderImageCmd( ParamImage, MaxPermSize, CardGen);

										Log.e("ICC", "DATA:" + Utils.toHexString(readRec4));
										CommandSendIndex = 100;
										swipeHandler.sendData(SChipCmd.CHIP_CMD_BYPASS, readRec4);
									}
									else {
										onSuccess(IdCardData);
									}
									
								}
							} else if (CommandSendIndex == 100) {

								if ((swipePkt.getSw1() == SwifmPkt.SW1_BYTES_REMAINING)
										|| (swipePkt.getSw1() == 0x6F)) {
								} else {
									if (MaxImageDataLenght > 0) {
										// While chunks remain, each reply is copied in full at
										// IndexDes. Trace with 255-byte chunks: the step-5 request
										// leaves 4865, and each full request subtracts 255 until
										// 20 remain after the 20th chunk. The reply to that chunk
										// is copied to bytes 5100..5354, and then the final
										// request asks for 5120 % 255 = 20 bytes and sets the
										// counter to -5.
										System.arraycopy(swipePkt.getData(), 0,ImageData, IndexDes, MaxPermSize);
										IndexDes = IndexDes + MaxPermSize;
									} else {
										// The final reply supplies the last ImageDataLenght %
										// MaxPermSize bytes. The first two image bytes hold the
										// picture length, high byte first, so bytes 0x12 0x34 give
										// 4660 and the picture is ImageData[2..4662).
										System.arraycopy(swipePkt.getData(), 0,ImageData, IndexDes, ImageDataLenght % MaxPermSize);
										int iLen = ((ImageData[0] & 0xFF) * 256) + (ImageData[1] & 0xFF);
										byte[] arrayTemp = new byte[iLen];

										System.arraycopy(ImageData, 2,arrayTemp, 0, iLen);
										
										IdCardData.setPicture(arrayTemp);
										
										isCompleteGetPic = true;
										
										if (IdCardData.getPicture() != null) {
											onSuccess(IdCardData);
										}										
									}

									if (isCompleteGetPic == false) {

										// If more than one chunk is left, a full chunk is
										// requested. Otherwise only the remainder is requested,
										// and -5 marks the next reply as the last one.
										if (MaxImageDataLenght > MaxPermSize) {
											ParamImage = ParamImage + MaxPermSize;

											byte[] readRec = swipePkt.makeReadCardholderImageCmd(
													ParamImage, MaxPermSize,
													CardGen);
											CommandSendIndex = 100;
											swipeHandler.sendData(SChipCmd.CHIP_CMD_BYPASS, readRec);
											MaxImageDataLenght = MaxImageDataLenght - MaxPermSize;
										} else {
											ParamImage = ParamImage + MaxPermSize;

											byte[] readRec = swipePkt.makeReadCardholderImageCmd(
													ParamImage,
													ImageDataLenght
															% MaxPermSize,
													CardGen);
											CommandSendIndex = 100;
											swipeHandler.sendData(SChipCmd.CHIP_CMD_BYPASS, readRec);
											MaxImageDataLenght = -5;
										}
									}
								}
							}
						}

						// These retries reuse the current CommandSendIndex, so their replies land
						// in the same step.
						if (swipePkt.getSw1Sw2() != SwifmPkt.SW_NO_ERROR) {
							switch (swipePkt.getSw1()) {
							case SwifmPkt.SW1_BYTES_NO_RESPONSE:
								// A no-response status counts toward the error limit only during
								// power-on, when power-on is resent.
								if (CommandSendIndex == -1) {
									iErrorLoop++;
									byte[] PwrOn = swipePkt.makeIccData(SwifmCmd.SWIFM_REQ_ICC_POWERON, null, 0);
									CommandSendIndex = -1;
									swipeHandler.sendData(SChipCmd.CHIP_CMD_BYPASS, PwrOn);
								}
								break;
							case SwifmPkt.SW1_BYTES_CORRECT_LEN:
								// The card reported the correct length in SW2, so the read is
								// repeated with that length.
								byte[] ReadRecRetry = swipePkt.makeReadRecRetry(
										0x01, 0x08,
										swipePkt.getSw2());
								swipeHandler.sendData(SChipCmd.CHIP_CMD_BYPASS, ReadRecRetry);
								break;
							case SwifmPkt.SW1_BYTES_REMAINING:
								// More data is waiting, so a fetch-response command is sent for
								// SW2 bytes.
								byte[] pResp = swipePkt.makeRespCmd(swipePkt
										.getSw2());
								swipeHandler.sendData(SChipCmd.CHIP_CMD_BYPASS, pResp);
								break;
							}
						}

						break;
					case SwifmCmd.SWIFM_RESP_SLOT_STATUS:
						// Slot status 1 means a card is present and 0 means none; other values are
						// ignored.
						switch (swipePkt.getStatus()) {
						case 1:
							
							showStatus("IC Card Found");
							
							Log.e("ICC", "IC Card Found !!!");
							break;
						case 0:
							 showStatus("IC Card Not Found");
							
							Log.e("ICC", "IC Card Not Found !!!");
							break;

						}
						break;
					}
					break;
				default:
					Log.e("SwipeApp", "Event Error " + swipeHandler.getEvent());
					break;
				}
				}
			}

		};

		SwipeHandler.OnSwipeEventCallback callback = new SwipeHandler.OnSwipeEventCallback() {

			@Override
			public void OnSwipeEvent(int event, int errCode, String status) {
				// Autoboxing sends errCode as the message object. Posting moves processing onto
				// the handler's thread.
				Message msg = Message.obtain(handler, event, errCode);
				handler.sendMessage(msg);
			}
		};
	}    
	
	
}
