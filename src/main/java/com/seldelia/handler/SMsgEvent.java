/*
 * Names EMV message codes as int constants only, with no instance state; the values cover 1 to 8
 * but are declared out of order.
 */
package com.seldelia.handler;

public class SMsgEvent {
	public static final int EMV_MSG_RESULT 		= 0x02;
	public static final int EMV_MSG_AID			= 0x01;
	public static final int EMV_MSG_AMOUNT		= 0x04;

	public static final int EMV_MSG_POINT		= 0x05;
	public static final int EMV_MSG_APPROVE		= 0x06;
	public static final int EMV_MSG_DECLINE		= 0x07;	
	public static final int EMV_MSG_REFERRAL	= 0x08;	
	public static final int EMV_MSG_DISP		= 0x03;
}
