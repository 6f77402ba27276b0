/*
 * Holds one-byte command codes for the SWIFM link: REQ values name requests sent out, and RESP
 * values name the first byte of a reply, which SwifmPkt.Parser switches on.
 */
package com.seldelia.bypass;

public class SwifmCmd {
	public static final byte SWIFM_REQ_ICC_POWERON		=0x62;
	public static final byte SWIFM_REQ_ICC_POWEROFF		=0x63;
	public static final byte SWIFM_REQ_GET_DESC			=0x67;
	public static final byte SWIFM_REQ_SLOT_STATUS		=0x65;
	public static final byte SWIFM_REQ_FLAG_CLEAR 		=0x6D;
	public static final byte SWIFM_REQ_XFRBLOCK			=0x6F;
	public static final byte SWIFM_REQ_ESCAPE			=0x6B;
	
	/**
	 * Values of 0x80 and above need the (byte) cast because they exceed Java's signed byte range;
	 * the resulting negative bytes still match bytes read from a buffer.
	 */
	public static final byte SWIFM_REQ_SLOT_CHANGE		=(byte) 0x85;
	
	public static final byte SWIFM_RESP_GET_DESC		=(byte) 0x87;
	public static final byte SWIFM_RESP_DATABLOCK 		=(byte) 0x80;
	public static final byte SWIFM_RESP_SLOT_STATUS		=(byte) 0x81;
	public static final byte SWIFM_RESP_FLAG_CLEAR		=(byte) 0xE4;
	public static final byte SWIFM_RESP_ESCAPE 			=(byte) 0x83;
}
