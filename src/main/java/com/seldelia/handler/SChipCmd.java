/*
 * Holds a chip command code together with the named codes it may take. The codes are bytes, but
 * the stored value and the setter use int, so any byte constant widens into setChipCmd without a
 * cast. Only classes in this package can construct it, and the stored code starts at
 * CHIP_CMD_NONE.
 */
package com.seldelia.handler;

public class SChipCmd {
	public static final byte CHIP_CMD_NONE			= 0x00;
	public static final byte CHIP_CMD_READ			= 0x01;
	public static final byte CHIP_CMD_AMOUNT		= 0x02;
	public static final byte CHIP_CMD_PIN			= 0x03;
	public static final byte CHIP_CMD_CMD			= 0x04;
	public static final byte CHIP_CMD_APPROVE		= 0x05;
	public static final byte CHIP_CMD_DECLINE		= 0x06;
	public static final byte CHIP_CMD_POWEROFF		= 0x07;
	public static final byte CHIP_CMD_ADPU			= 0x08;
	public static final byte CHIP_CMD_SALE			= 0x09;
	public static final byte CHIP_CMD_CANCEL		= 0x0A;
	public static final byte CHIP_CMD_AID_SEL		= 0x0B;
	public static final byte CHIP_CMD_EXIT			= 0x0C;
	public static final byte CHIP_CMD_REFERRAL		= 0x0D;  //REFERRAL
	public static final byte CHIP_CMD_BYPASS		= 0x10;  //BYPASS	
	public static final byte CHIP_CMD_STATUS		= 0x11;
	
	private int sChipCmd = 0;
	SChipCmd() {}
	public int getChipCmd() {
		return this.sChipCmd;
	}
	public void setChipCmd(int chipCmd) {
		this.sChipCmd = chipCmd;
	}
}
