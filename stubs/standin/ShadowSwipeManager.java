package standin;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.seldelia.handler.SResult;
import com.seldelia.manager.SwipeManager;

/** Stand-in for the natives of libSwipeManager (the reader maker's, can't be had): the last swipe's tracks. */
@Implements(value = SwipeManager.class, isInAndroidSdk = false)
public class ShadowSwipeManager {

	@Implementation
	protected String GetJniVersion() {
		return SwipeNative.VERSION;
	}

	@Implementation
	protected byte[] GetTrack1() {
		return track(SwipeNative.track1);
	}

	@Implementation
	protected byte[] GetTrack3() {
		return track(SwipeNative.track3);
	}

	@Implementation
	protected int GetTrack3Type() {
		return SwipeNative.track3Type;
	}

	@Implementation
	protected byte[] GetEncryptTrack2() {
		return SwipeNative.encryptTrack2(SwipeNative.keyIndex, SwipeNative.track2);
	}

	// a track the card lacks reads as an array of length MSR_READ_NODATA
	private static byte[] track(byte[] values) {
		return values.length == 0 ? new byte[SResult.MSR_READ_NODATA] : values.clone();
	}
}
