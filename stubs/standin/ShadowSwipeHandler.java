package standin;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.seldelia.handler.SwipeHandler;

/** Stand-in for the natives of libSwipeHandler (the reader maker's, can't be had), on SwipeNative's state. */
@Implements(value = SwipeHandler.class, isInAndroidSdk = false)
public class ShadowSwipeHandler {

	@Implementation
	protected void jniSetModel(String name) {
		SwipeNative.model = name;
	}

	@Implementation
	protected String GetVersion() {
		return SwipeNative.VERSION;
	}

	@Implementation
	protected int GetMicRate() {
		return SwipeNative.MIC_RATE;
	}

	@Implementation
	protected void jniSetDecodeType(byte decodeType) {
		SwipeNative.decodeType = decodeType;
	}

	@Implementation
	protected byte[] MakeScanPacket() {
		return SwipeNative.stereo(new byte[] { SwipeNative.decodeType });
	}

	@Implementation
	protected void setForce(int impedence, int acGain, int ctGain) {
		SwipeNative.impedance = impedence;
		SwipeNative.acGain = acGain;
		SwipeNative.ctGain = ctGain;
	}

	@Implementation
	protected byte[] jniGetSendData(byte decType, byte[] data, int size) {
		byte[] frame = new byte[1 + size];
		frame[0] = decType;
		if (data != null)
			System.arraycopy(data, 0, frame, 1, size);
		return SwipeNative.stereo(frame);
	}

	@Implementation
	protected int jniScanData(short[] chunk, int size) {
		return SwipeNative.scan(chunk, size);
	}

	@Implementation
	protected int GetEvent() {
		return SwipeNative.event;
	}

	@Implementation
	protected int GetResult() {
		return SwipeNative.result;
	}

	@Implementation
	protected int GetIcError() {
		return SwipeNative.icError;
	}

	@Implementation
	protected int ClearEvent() {
		SwipeNative.event = SwipeNative.NO_EVENT;
		return 0;
	}

	@Implementation
	protected byte GetSwipeMode() {
		return SwipeNative.swipeMode;
	}
}
