/*
 * Constructing it loads both native libraries, and its native methods then return the JNI version,
 * the raw track bytes and the track-3 type.
 */
package com.seldelia.manager;

public class SwipeManager {

	public SwipeManager() {
		System.loadLibrary("SwipeNative");
		System.loadLibrary("SwipeManager");
	}

	public native String GetJniVersion();

	public native byte[] GetTrack1();

	public native byte[] GetTrack3();

	public native byte[] GetEncryptTrack2();

	public native int GetTrack3Type();
}
