/*
 * Holds an int IC error code. The named codes match SwifmPkt's ERR_ bytes in unsigned form, plus
 * SWIFM_NO_AID. The package-private constructor limits creation to this package, and the code
 * starts at 0, SWIFM_CMD_SUCCESS.
 */
package com.seldelia.handler;

public class IcError {
	public static final int SWIFM_CMD_SUCCESS		=0x00;
	public static final int SWIFM_CMD_FAILED		=0x01;
	public static final int SWIFM_CMD_ABORTED		=0xff;
	public static final int SWIFM_ICC_MUTE			=0xfe;
	public static final int SWIFM_XFR_PARITY_ERROR	=0xfd;
	public static final int SWIFM_HW_ERROR			=0xfb;	
	public static final int SWIFM_BAD_ATR_TS		=0xf8;
	public static final int SWIFM_BAD_ATR_TCK		=0xf7;
	public static final int SWIFM_NOT_SUPPORTED	=0xf6;	
	public static final int SWIFM_BYTE_CONFLICT	=0xf4;	

	public static final int SWIFM_NO_AID			=0x04;

	private int errorCode = 0;

	IcError() {}
	public int getIcError() {
		return this.errorCode;		
	}
	public void setIcError(int icError) {		
		this.errorCode = icError;
	}
}
