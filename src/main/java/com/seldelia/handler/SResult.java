/*
 * Holds one result code, starting at -1, which equals SRESULT_UNKNOWN, until setResult stores
 * another. Two code sets share the field: SRESULT_ values for general outcomes and MSR_READ_
 * values for read failures. Only classes in this package can construct it.
 */
package com.seldelia.handler;

public class SResult {
	public static final int SRESULT_ERROR_FRAME		= 0x00;
	public static final int SRESULT_ERROR_PARITY	= 0x01;
	public static final int SRESULT_OK				= 0x02;
	public static final int SRESULT_MSR_EMPTY		= 0x03;
	public static final int SRESULT_SCAN_FAIL		= 0x06;
	public static final int SRESULT_POWER_ON		= 0x07;
	public static final int SRESULT_POWER_OFF		= 0x08;
	public static final int SRESULT_ERROR_CARDNO	= 0x09;
	public static final int SRESULT_ICCARD_ERROR	= 0x0E;
	public static final int SRESULT_ICCARD_INSERT	= 0x0C;
	public static final int SRESULT_ICCARD_EJECT	= 0x0D;
	public static final int SRESULT_STATUS			= 0x0A;
	public static final int SRESULT_LRC				= 0x0B;
	public static final int SRESULT_UNKNOWN			= -1;
	
	/**
	 * These codes lie between 0xF1 and 0xFF, above every SRESULT_ code, so the two sets never
	 * share a value.
	 */
	public static final int MSR_READ_EMPTY			= 0xff;
	public static final int MSR_READ_LRCERROR		= 0xf1;
	public static final int MSR_READ_PARITYERROR	= 0xf2;
	public static final int MSR_READ_NOENDCODE		= 0xf3;
	public static final int MSR_READ_NOSTARTCODE	= 0xf4;
	public static final int MSR_READ_NODATA			= 0xf5;

	private int sResult = -1;
	SResult() {}
	public int getResult() {
		return this.sResult;
	}
	public void setResult(int result) {
		this.sResult = result;
	}
}
