/*
 * Builds outgoing SWIFM packets and decodes incoming ones. Outgoing packets come from native
 * methods, each wrapped by a public make method that passes the running txSeq counter and then
 * increments it. Incoming bytes go through Parser, a byte-by-byte state machine that fills the
 * public header fields, the payload in data and, for data-block replies, the trailing status words
 * sw1 and sw2. The parsed fields are shared instance state, so one parse overwrites the previous
 * one. The constructor loads the native libraries, so they are in place before any native method
 * can be called on an instance.
 */
package com.seldelia.bypass;

import android.util.Log;

import com.seldelia.utils.Utils;

public class SwifmPkt {
	/**
	 * Reply error codes as signed bytes; IcError holds the same values as unsigned ints (0xFE here
	 * is -2 as a byte), so comparing across the two needs (b & 0xFF).
	 */
	public static final byte ERR_CMD_NO_ERROR					=(byte)(0x00);
	public static final byte ERR_CMD_FAILED						=(byte)(0x01);
	public static final byte ERR_CMD_ABORTED					=(byte)(0xFF);
	
	public static final byte ERR_ICC_MUTE						=(byte)(0xFE);
	public static final byte ERR_XFR_PARITY_ERROR				=(byte)(0xFD);
	public static final byte ERR_HW_ERROR						=(byte)(0xFB);
	public static final byte ERR_BAD_ATR_TS						=(byte)(0xF8);
	public static final byte ERR_BAD_ATR_TCK					=(byte)(0xF7);
	public static final byte ERR_ICC_PROTOCOL_NOT_SUPPORTED		=(byte)(0xF6);
	public static final byte ERR_PROCEDURE_BYTE_CONFLICT		=(byte)(0xF4);
	
	/**
	 * Status words pack sw1 into the high byte and sw2 into the low byte, the form getSw1Sw2
	 * returns; values of 0x8000 and above become negative after the short cast.
	 */
	public static final short SW_NO_ERROR						=(short)(0x9000);
	public static final byte SW1_BYTES_NO_RESPONSE				=(byte)(0x00);
	public static final byte SW1_BYTES_REMAINING				=(byte)(0x61);
	public static final byte SW1_BYTES_CORRECT_LEN				=(byte)(0x6C);
	
	public static final short SW_BYTES_REMAINING_00				=(short)(0x6100);
	public static final short SW_WRONG_LENGTH					=(short)(0x6700);
	public static final short SW_CLA_NOT_SUPPORTED				=(short)(0x6E00);
	public static final short SW_INS_NOT_SUPPORTED				=(short)(0x6D00);
	public static final short SW_WRONG_P1P2						=(short)(0x6B00);
	public static final short SW_CORRECT_LENGTH_00				=(short)(0x6C00);

	// sw1sw2 error
	public static final short SW_COMMAND_NOT_ALLOWED			=(short)(0x6986);	
	public static final short SW_FILE_FULL						=(short)(0x6A84);
	public static final short SW_FILE_NOT_FOUND					=(short)(0x6A82);
	public static final short SW_FILE_INVALID					=(short)(0x6983);
	public static final short SW_CONDITIONS_NOT_SATISFIED		=(short)(0x6985);
	public static final short SW_SECURITY_STATUS_NOT_SATISFIED	=(short)(0x6982);
	public static final short SW_DATA_INVALID					=(short)(0x6984);
	public static final short SW_FUNC_NOT_SUPPORTED				=(short)(0x6A81);
	public static final short SW_INCORRECT_P1P2					=(short)(0x6A86);
	public static final short SW_UNKNOWN						=(short)(0x6F00);
	public static final short SW_APPLET_SELECT_FAILED			=(short)(0x6999);
	public static final short SW_WRONG_DATA						=(short)(0x6A80);
	public static final short SW_RECORD_NOT_FOUND				=(short)(0x6A83);

	/**
	 * Each offset is one past the previous, giving 0 through 9 from FC to CHAINPARA; being
	 * instance finals, they exist per object rather than as class constants.
	 */
	public final byte SWIFM_RX_FC			=0;
	public final byte SWIFM_RX_LEN			=(SWIFM_RX_FC+1);	
	public final byte SWIFM_RX_SLOT			=(SWIFM_RX_LEN+1);
	public final byte SWIFM_RX_SEQ			=(SWIFM_RX_SLOT+1);
	public final byte SWIFM_RX_STATUS		=(SWIFM_RX_SEQ+1);
	public final byte SWIFM_RX_ERROR		=(SWIFM_RX_STATUS+1);
	public final byte SWIFM_RX_RFU			=(SWIFM_RX_ERROR+1);

	public final byte SWIFM_RX_ABDATA		=(SWIFM_RX_RFU+1);
	public final byte SWIFM_RX_CLOCKSTATUS	=(SWIFM_RX_ABDATA+1);
	
	public final byte SWIFM_RX_CHAINPARA	=(SWIFM_RX_CLOCKSTATUS+1);

	public final byte SWIFM_RX_LRC			=15;


	public byte req;					
	public byte resp;
	/**
	 * Payload length decoded from the four length bytes; Parser sizes data from it.
	 */
	public int len;	
	public byte slot;
	public byte seq;
	public byte status,error,rfu;
	public byte clockstatus;
	public byte chainpara;
	/**
	 * Payload of the last parse, null when the length was zero or no payload was reached.
	 */
	public byte[]data; 		

	public byte lrc;
	/**
	 * state selects which field the next byte fills; idx counts the length bytes and is then
	 * reused as the write position in data.
	 */
	public byte state;
	public int idx;
	public byte cardevent;
	/**
	 * True only after a complete packet was followed by one more byte; see state 15 in Parser.
	 */
	public boolean isvalid;

	public byte sw1,sw2;
	/**
	 * Sequence number for outgoing packets; InitVariable does not clear it, and it wraps from 127
	 * to -128.
	 */
	public byte txSeq=0;

	public native byte[] makeIccBypassData(byte cmd, byte seq,byte[] data, int len);
	public native byte[] GetIccardBypassData();
	public native byte[] makeAidSelectCmd(byte seq, byte[] aid,int aidLen);	
	public native byte[] decodeMagnetic(String magData);

	public native byte[] makeReadRecordCmd(byte seq, int param1,int param2);
	public native byte[] makeReadRecordRetry(byte seq, int param1,int param2,int len);
	public native byte[] makeGetRespCmd(byte seq, int len);

	public native byte[] makeSelectApp(byte seq);
	public native byte[] makeGetCardGen(byte seq);
	public native byte[] makeReadCardHolderAddress(byte seq, int cardgen);
	public native byte[] makeReadCardHolderIDNameTh(byte seq, int cardgen);	
	public native byte[] makeReadCardHolderNameEnBirthDate(byte seq, int cardgen);

	public native byte[] makeReadCardHolderIssueExpireDate(byte seq, int cardgen);
	public native byte[] makeReadCardHolderImage(byte seq,int param1, int len,int cardgen);


	public String AID_VISA="A0 00 00 00 03 10 10";
	public String AID_MASTER="A0 00 00 00 04 10 10";

	public byte getReq() { return this.req; }
	public byte getResp() { return this.resp; }
	public long getLen() { return this.len; }
	public byte getSlot() { return this.slot; }
	public byte getSeq() { return this.seq; }
	public byte getStatus() { return this.status; }
	public byte getError() { return this.error; }
	public byte getRfu() { return this.rfu; }

	public byte getClockStatus() { return this.clockstatus; }
	public byte getChainpara() { return this.chainpara; }

	public byte[] getData() { return this.data; }
	public byte getSw1() { return this.sw1; }
	public byte getSw2() { return this.sw2; }

	//  sw1,sw2  90 00 = short (90*0x100) + 00 = 0x9000
	public short getSw1Sw2() { 
		// The shift sign-extends sw1, but the short cast keeps only the low 16 bits. Masking sw2
		// stops a byte such as 0x9F from subtracting; for 6C 10 the result is 0x6C10.
		short SW1Sw2 =(short) (sw1 <<8);
		SW1Sw2 +=(sw2 & 0xFF);
		return SW1Sw2;	}

	

	public SwifmPkt() {
		// Runs on every construction; the runtime ignores repeated loads of the same library name.
		System.loadLibrary("SwipeNative");
		System.loadLibrary("SwipeManager"); 
	}


			/**
			 * Dumps the parsed header at error level for debugging; the payload and status words
			 * are not printed.
			 */
			public void Print() {
		Log.e("SWIFM", "RESP  :" + Utils.toHexString(resp));
		Log.e("SWIFM", "LEN   :" + Utils.toHexString(Utils.toBytes(len)));		
		Log.e("SWIFM", "Slot  :" + Utils.toHexString(slot));
		Log.e("SWIFM", "Seq   :" + Utils.toHexString(seq));
		Log.e("SWIFM", "Status:" + Utils.toHexString(status));
		Log.e("SWIFM", "Error :" + Utils.toHexString(error));
		Log.e("SWIFM", "RFU\t :" + Utils.toHexString(rfu));
		Log.e("SWIFM", "Clock :" + Utils.toHexString(clockstatus));
		Log.e("SWIFM", "Para\t :" + Utils.toHexString(chainpara));
	}

	/**
	 * Clears every parsed field and the parser state so a new packet starts empty; txSeq is left
	 * untouched.
	 */
	public void InitVariable() {
		req				= 0;
		resp			= 0;
		len				= 0;
		slot			= 0;
		seq				= 0;
		status			= 0;
		error			= 0;
		rfu				= 0;
		clockstatus		= 0;
		chainpara		= 0;
		data			= null;
		lrc				= 0;
		idx				= 0;
		cardevent		= 0;
		state			= 0;
		sw1				= 0;
		sw2				= 0;
		isvalid			= false;
	}


		/**
		 * Walks pdata one byte at a time: byte 0 is the reply code, bytes 1-4 the length, then
		 * slot, sequence, status and error, then one type-specific byte and len payload bytes.
		 * Slot-status and flag-clear replies carry no payload. For a data block of length 2
		 * holding 90 00, the 12 header and payload bytes plus one more make 13 bytes, giving sw1
		 * 0x90 and sw2 0x00.
		 */
		public boolean Parser(byte[] pdata) {
		int length = pdata.length; //data len
		int i;
		// Resets the fields before the loop, so an empty array returns false with nothing left
		// from an earlier parse.
		InitVariable();
		for( i=0;i<length;i++)  {
			lrc ^= pdata[0];

			switch( state ) {							
			case 0:
				InitVariable();
				resp = pdata[i];		
				state = 1;
				idx =0;
				break;
			case 1:
				idx++;
				// idx reaches 4 on the fourth length byte, so Utils.toIntR reads from that
				// position; idx is then zeroed for reuse as the payload write index.
				if(idx == 4) {
					len = Utils.toIntR(pdata, i);//data len
					idx = 0;
					state = 2;
				}
				break;
			case 2:				
				slot = pdata[i]; //slot
				state = 3;
				break;
			case 3:
				seq = pdata[i];  //seq
				state = 4;
				break;
			case 4:
				status = pdata[i]; //status
				state = 5;
				break;
			case 5:
				error = pdata[i]; //error
				// The byte after error depends on the reply type: DATABLOCK goes to chainpara
				// (state 9), SLOT_STATUS to clockstatus (state 8), and all others to rfu (state
				// 6).
				switch( resp ) {
				case SwifmCmd.SWIFM_RESP_DATABLOCK: { state = 9; break ; }			//datablock
				case SwifmCmd.SWIFM_RESP_SLOT_STATUS: { state = 8; break ; }
				default:
					state = 6;	
				}				
				break;
			case 6:
				rfu = pdata[i];//rfu
				// A flag-clear reply ends after rfu even when len is nonzero.
				if( resp == SwifmCmd.SWIFM_RESP_FLAG_CLEAR ) {
					state = 15;
					
					break;
				} else {
					
					// Only a positive length allocates data; zero goes straight to the end state
					// and leaves data null.
					if(len > 0) { 
						data = new byte[len];
						state = 7;
					} else {
						state = 15;
					}
				}
				break;
			case 7:
				// idx starts at 0 here because the length step reset it.
				data[idx++] = pdata[i];
				if( len == idx )
					state = 15;
				break;
			case 8:	clockstatus = pdata[i];//clockstatus

				state = 15;
				break;			
			case 9:	
				chainpara = pdata[i];//chainpara
				if(len > 0) { 
					data = new byte[len];
					state = 7;
				} else {
					state = 15;
				}
				break;

			// Reached only on the byte after the last field, so that extra byte is needed to mark
			// the packet valid. Any further byte re-enters state 0, which calls InitVariable,
			// clears isvalid and starts a new packet.
			case 15:
				isvalid = true;
				state=0;										
				break;
			}
		}

		// If pdata ends inside the payload, isvalid stays false and data holds only the bytes read
		// so far.
		if (isvalid)
		{
			if (resp == SwifmCmd.SWIFM_RESP_DATABLOCK){
				// The last two payload bytes are the status words; shorter replies and
				// non-data-block replies leave sw1 and sw2 at zero.
				if (len >= 2){
					// get SW1SW2 Bytes
					sw1 = data[len-2];
					sw2 = data[len-1];				

				}				
			}
		}
		return isvalid;
	}


			
	public byte[] makeIccData(byte bcmd, byte[] bdata, int blen) {		
		// Passes the current txSeq and then increments it, so each packet built uses the next
		// sequence number; every make wrapper below does the same.
		return makeIccBypassData(bcmd, txSeq++,bdata, blen);
	}

	public byte[] GetIccData() {					
		return GetIccardBypassData();
	}

			
	public byte[] makeAidVisaCmd() {		
		// The AID is stored as a spaced hex string and converted by Utils.fromHexString on each
		// call.
		byte[] taid = Utils.fromHexString(AID_VISA);		
		Log.e("SWIFM", "AID["+taid.length +"]:"+ Utils.toHexString(taid));
		return makeAidSelectCmd(txSeq++, taid, taid.length);
	}

	public byte[] makeAidMasterCmd() {		
		byte[] taid = Utils.fromHexString(AID_MASTER);		
		Log.e("SWIFM", "AID["+taid.length +"]:"+ Utils.toHexString(taid));
		return makeAidSelectCmd(txSeq++, taid, taid.length);
	}

	public byte[] makeReadRecCmd(int Param1, int Param2) {		
		return makeReadRecordCmd(txSeq++, Param1, Param2);
	}
	public byte[] makeReadRecRetry(int Param1, int Param2,int len) {		
		return makeReadRecordRetry(txSeq++, Param1, Param2, len);
	}

	public byte[] makeRespCmd(int len_) {		
		return makeGetRespCmd(txSeq++, len_);
	}

	public byte[] makeSelectAppCmd() {		
		return makeSelectApp(txSeq++);
	}

	public byte[] makeGetCardGenCmd() {		
		return makeGetCardGen(txSeq++);
	}

	public byte[] makeReadCardholderAddressCmd(int cardgen) {		
		return makeReadCardHolderAddress(txSeq++, cardgen);
	}

	public byte[] makeReadCardholderImageCmd(int Param1,int Len,int cardgen) {		
		return makeReadCardHolderImage(txSeq++,  Param1, Len, cardgen);
	}
	
	public byte[] makeReadCardHolderIDNameThCmd(int cardgen) {		
		return makeReadCardHolderIDNameTh(txSeq++, cardgen);
	}

	public byte[] makeReadCardHolderNameEnBirthDateCmd(int cardgen) {		
		return makeReadCardHolderNameEnBirthDate(txSeq++, cardgen);
	}

	public byte[] makeReadCardHolderIssueExpireDateCmd(int cardgen) {		
		return makeReadCardHolderIssueExpireDate(txSeq++, cardgen);
	}
	
	
}
