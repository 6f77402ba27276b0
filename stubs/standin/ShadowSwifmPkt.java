package standin;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.seldelia.bypass.SwifmCmd;
import com.seldelia.bypass.SwifmPkt;

/**
 * Stand-in for SwifmPkt's natives (the reader maker's libSwipeManager, can't be had): SWIFM requests,
 * the APDUs of the Thai ID card's layout, the last response packet and the stripe's TIS-620 bytes.
 */
@Implements(value = SwifmPkt.class, isInAndroidSdk = false)
public class ShadowSwifmPkt {
	static final byte[] THAI_ID_AID = { (byte) 0xA0, 0, 0, 0, 0x54, 0x48, 0, 1 };

	@Implementation
	protected byte[] makeIccBypassData(byte cmd, byte seq, byte[] data, int len) {
		byte[] d = new byte[data == null ? 0 : len];
		if (data != null)
			System.arraycopy(data, 0, d, 0, len);
		return SwipeNative.packet(cmd, 0, seq, 0, 0, d);
	}

	@Implementation
	protected byte[] GetIccardBypassData() {
		return SwipeNative.bypass;
	}

	private byte[] xfr(byte seq, int... apdu) {
		byte[] b = new byte[apdu.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) apdu[i];
		return makeIccBypassData(SwifmCmd.SWIFM_REQ_XFRBLOCK, seq, b, b.length);
	}

	private byte[] readBinary(byte seq, int offset, int len) {
		return xfr(seq, 0x80, 0xB0, offset >> 8, offset & 0xff, 0x02, 0x00, len);
	}

	@Implementation
	protected byte[] makeAidSelectCmd(byte seq, byte[] aid, int aidLen) {
		int[] apdu = { 0x00, 0xA4, 0x04, 0x00, aidLen };
		int[] cmd = Arrays.copyOf(apdu, 5 + aidLen);
		for (int i = 0; i < aidLen; i++)
			cmd[5 + i] = aid[i];
		return xfr(seq, cmd);
	}

	@Implementation
	protected byte[] makeReadRecordCmd(byte seq, int param1, int param2) {
		return xfr(seq, 0x00, 0xB2, param1, param2, 0x00);
	}

	@Implementation
	protected byte[] makeReadRecordRetry(byte seq, int param1, int param2, int len) {
		return xfr(seq, 0x00, 0xB2, param1, param2, len);
	}

	@Implementation
	protected byte[] makeGetRespCmd(byte seq, int len) {
		return xfr(seq, 0x00, 0xC0, 0x00, 0x00, len);
	}

	@Implementation
	protected byte[] makeSelectApp(byte seq) {
		return makeAidSelectCmd(seq, THAI_ID_AID, THAI_ID_AID.length);
	}

	@Implementation
	protected byte[] makeGetCardGen(byte seq) {
		return readBinary(seq, 0x0000, 4);
	}

	@Implementation
	protected byte[] makeReadCardHolderIDNameTh(byte seq, int cardgen) {
		return readBinary(seq, 0x0004, 113);
	}

	@Implementation
	protected byte[] makeReadCardHolderNameEnBirthDate(byte seq, int cardgen) {
		return readBinary(seq, 0x0075, 108);
	}

	@Implementation
	protected byte[] makeReadCardHolderIssueExpireDate(byte seq, int cardgen) {
		return readBinary(seq, 0x0167, 16);
	}

	@Implementation
	protected byte[] makeReadCardHolderAddress(byte seq, int cardgen) {
		return readBinary(seq, 0x1579, 160);
	}

	@Implementation
	protected byte[] makeReadCardHolderImage(byte seq, int param1, int len, int cardgen) {
		return readBinary(seq, param1, len);
	}

	// each character's low byte: the stripe's TIS-620 bytes
	@Implementation
	protected byte[] decodeMagnetic(String magData) {
		byte[] b = new byte[magData.length()];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) magData.charAt(i);
		return b;
	}
}
