/*
 * Turns a reader plugged into the headset jack into a card and barcode input. Microphone audio is
 * recorded on a background thread, passed chunk by chunk to native decoding, and each decoded
 * event is stored and passed to the registered callback. Generated PCM played through AudioTrack
 * triggers scans, sends data and makes beeps. A headset-plug receiver tracks plug state, resets
 * the scan lock and, in barcode, chip and MCP modes, maxes music volume and turns system sound
 * effects off; Destroy restores both. The usual order is: construct, HookAction, SetDecodeType,
 * StartWatching, then StopWatching or FreeAction. headsetState and scanStatus are shared between
 * the caller, the timers and the capture thread.
 */
package com.seldelia.handler;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import com.seldelia.utils.Utils;

public class SwipeHandler {
	
	/**
	 * Codes passed to jniSetDecodeType; only BARCODE, CHIP and MCP turn on the volume,
	 * sound-effect and scan-packet handling.
	 */
	public static final byte DECODE_MSR			= 0;
	public static final byte DECODE_BARCODE		= 1;
	public static final byte DECODE_PAYBAR		= 2;
	public static final byte DECODE_CHIP		= 3;
	public static final byte DECODE_MCP			= 4;
	public static final byte DECODE_LINKPROC	= 5;

	
	
	public static final int DEFAULT_ITERATIONS = 32;

	// my Callback
	public interface OnSwipeEventCallback {
		/**
		 * Headset changes report event = headsetState (0 or 1), param = micState and result "".
		 * Decoded reader events report the event code, 0 and null.
		 */
		public void OnSwipeEvent(final int event, final int param, final String result);
	}

	SResult sResult = new SResult();
	SEvent sEvent = new SEvent();
	IcError icError = new IcError();

	/**
	 * Called from the swipe capture thread for decoded events, and also from the receiver and the
	 * plug timer, so implementations cannot rely on a single calling thread.
	 */
	private OnSwipeEventCallback myCallback; // the on-event-callback function
	
	MediaPlayer mp = new MediaPlayer();

	// Sample rate
	// Audio Source Setting
	private int MIC_SAMPLERATE = 44100;
	/**
	 * Mono 16-bit PCM, which is why captured samples go into a short[] buffer.
	 */
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

	/**
	 * Non-null only between StartWatching and StopWatching; StopWatching uses that null check to
	 * tell whether capture is running.
	 */
	private AudioRecord recorder = null;
	private int bufferSize = 0;

	private Thread swipeThread = null;
	/**
	 * Volatile because StopWatching clears it on the caller's thread while the capture loop polls
	 * it on swipeThread.
	 */
	private volatile boolean isWatching = false;
	Context gContext;
	
	// Headset Status
	private int headsetState = 0;	/* 0:Unplug 1:Plug */
	/**
	 * Taken from the intent's "microphone" extra and forwarded unchanged as the callback's param.
	 */
	private int micState = 0;		/* 1:Have Mic 		*/
	
	// Earjack Poll
	private boolean pollEarjack = false;
	/**
	 * Milliseconds; both the plug timer and the scan timer run for this long with a 1000 ms tick.
	 */
	private int pollEarTime = 2000;

	
	// Barcode Volume
	AudioManager mAudioManager;
	/**
	 * volumeCurrent is the music level that Destroy restores; volumeMax is the stream maximum
	 * applied in barcode, chip and MCP modes.
	 */
	int volumeCurrent, volumeMax;
	/**
	 * Nonzero once sound effects were found on and switched off, telling Destroy to switch them
	 * back on.
	 */
	private int soundEffect = 0;
	
	// Data buffer
	short[] data;

	// my Plug Timer
	private CountDownTimer plugTimer;

	// scan timeout timer
	private CountDownTimer scanTimer;
	
	private boolean isPlaying = false;
	
	private byte decodeType = DECODE_MSR;
	
	/**
	 * SCAN_WAIT from startScan until a decoded event, a headset change or scanTimer expiry sets it
	 * back to SCAN_READY; while waiting, further startScan calls play nothing.
	 */
	private byte scanStatus = 0;
	private final static byte SCAN_READY = 0;
	private final static byte SCAN_WAIT = 1;
	
	private final static int BATT_ADC = 539028;
	
	// Scan beep sound
	final int OUTPUT_SAMPLERATE = 44100;
	int mode = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
	/**
	 * Minimum streaming buffer for 44100 Hz stereo 16-bit output, shared by both tracks; in stream
	 * mode write blocks until data is queued.
	 */
	int txSize = AudioTrack.getMinBufferSize(OUTPUT_SAMPLERATE, mode, AudioFormat.ENCODING_PCM_16BIT);
	/**
	 * Scan packets and sendData go out on the music stream, which is the stream whose volume is
	 * maxed.
	 */
	AudioTrack atScan = new AudioTrack(AudioManager.STREAM_MUSIC, OUTPUT_SAMPLERATE, mode,	AudioFormat.ENCODING_PCM_16BIT, txSize, AudioTrack.MODE_STREAM);
	/**
	 * Beeps use the notification stream instead, so music-volume changes do not affect them.
	 */
	AudioTrack atBeep = new AudioTrack(AudioManager.STREAM_NOTIFICATION, OUTPUT_SAMPLERATE, mode,	AudioFormat.ENCODING_PCM_16BIT, txSize, AudioTrack.MODE_STREAM);

	
	/**
	 * Filled by prepareScanPacket only. Until then all lengths are zero, so startScan and scanBeep
	 * start and stop their track without writing any samples.
	 */
	byte[] scanData;
	int scanLength;
	byte[] beepOkData, beepFailData;
	int beepOkLength, beepFailLength;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.e("Swipe", "Action:" + action);
			if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				headsetState = intent.getIntExtra("state", 0);
				micState = intent.getIntExtra("microphone", 0);

				// Any nonzero plug state is folded to 1, because other code compares against 1
				// exactly.
				if ( headsetState != 0)
					headsetState = 1;	/* Treat as Equal */
				
				Log.e("swipe", "Headset State:" + headsetState);
				Log.e("swipe", "Headset Mic:" + micState);
				// With polling on, unplugging starts the self-repeating plug timer and plugging
				// stops it.
				if (pollEarjack == true) {
					if (headsetState == 0)
						plugTimer.start();
					else
						plugTimer.cancel();
				}

				if (myCallback != null) {
					sEvent.setEvent(headsetState);
					myCallback.OnSwipeEvent(headsetState, micState, "");
				}
				
				// Clear esist scan timer
				scanTimer.cancel();
				// A plug change abandons any pending scan, so the next startScan is accepted at
				// once.
				scanStatus = SCAN_READY;
				
				// Save the current music volume/sound effect
				if ( (headsetState == 1)
					&& ((decodeType == DECODE_BARCODE) || (decodeType == DECODE_CHIP) || (decodeType == DECODE_MCP)) ){
					// Max up the current volume
					volumeMax = mAudioManager
							.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					// keep the volume saved before it was maxed up
					int volumeNow = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					// If the volume is already at max from an earlier plug, the earlier saved
					// level is kept. Example: at 7 of 15 the first plug saves 7 and sets 15; a
					// replug reads 15, keeps 7, and Destroy later restores 7.
					if (volumeNow != volumeMax)
						volumeCurrent = volumeNow;
					Log.e("Swipe", "Max Volume=" + volumeMax);
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							volumeMax, -2);
					
					mAudioManager.loadSoundEffects(); // Load Default Sound
					// Effects

					// keep a saved "on": it is off now because it was turned off
					if (soundEffect == 0) try {
						// If the setting is missing, soundEffect stays 0 and effects are left
						// untouched.
						soundEffect = Settings.System.getInt(
								gContext.getContentResolver(),
								Settings.System.SOUND_EFFECTS_ENABLED);
					} catch (Settings.SettingNotFoundException e) {
						e.printStackTrace();
					}
					
					// Turn off the sound effect if currently on
					if (soundEffect != 0) // if it is on, turn it off
						Settings.System.putInt(gContext.getContentResolver(),
								Settings.System.SOUND_EFFECTS_ENABLED, 0);

				}
			} 
		}
	};			/*** End of BRC ***/

	private CountDownTimer setupScanTimer() {
		// Gives up on a scan response after pollEarTime, so a lost reply cannot leave startScan
		// blocked forever.
		return new CountDownTimer(pollEarTime, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				Log.e("Swipe", "scanTimer Finished !!!");
				scanStatus = SCAN_READY;
			}
		};
	}
	
	private CountDownTimer setupPlugTimer() {

		return new CountDownTimer(pollEarTime, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				Log.d("Swipe", "plugTimer Finished !!!");
				// Restarts itself while unplugged, so the callback gets a repeated unplug report
				// every pollEarTime milliseconds until a plug event cancels it.
				if (headsetState == 0)
					plugTimer.start();
				if (myCallback != null) {
					sEvent.setEvent(headsetState);
					myCallback.OnSwipeEvent(headsetState, micState, "");
				}
			}
		};
	}

	/**
	 * Both native libraries must load before any native method below is called. The model is set
	 * before GetMicRate, and the rate that call returns sizes the record buffer.
	 */
	public SwipeHandler(Context c) {
		// Load the native library
		System.loadLibrary("SwipeNative");
		System.loadLibrary("SwipeHandler");

        Log.e("MODEL=", Build.MODEL);		
		// Model selection
		gContext = c;
		Log.e("JNI", GetVersion());
	    jniSetModel(Build.MODEL);

	    MIC_SAMPLERATE = GetMicRate();
		// Create Audio Manager
		mAudioManager = (AudioManager) c
				.getSystemService(Context.AUDIO_SERVICE);

		// The size is in bytes, but data holds bufferSize shorts and each read asks for bufferSize
		// shorts. A negative error code here would make the array allocation throw.
		bufferSize = AudioRecord.getMinBufferSize(MIC_SAMPLERATE,
				RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
		data = new short[bufferSize];

		// The timers must exist before HookAction registers the receiver, because the receiver
		// cancels and starts them.
		plugTimer = setupPlugTimer();
		scanTimer = setupScanTimer();
		
	}
	
	/**
	 * Rates are checked in ascending order and the last supported one wins, so the highest
	 * supported rate is returned. Example: if only 8000 to 22050 are accepted, 22050 is returned;
	 * 44100 is the default when none are. The constructor does not use this.
	 */
	public int getValidSampleRates() {
		int sampleRate = 44100;
	    for (int rate : new int[] {8000, 11025, 16000, 22050, 44100}) {  // add the rates you wish to check against
	        int bufferSize = AudioRecord.getMinBufferSize(rate, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
	        if (bufferSize != AudioRecord.ERROR_BAD_VALUE) { 
	        	sampleRate = rate;
	        }
	    }
	    Log.e("Swipe", "Max Samperate ="+sampleRate);
	    return sampleRate;
	}
	
	/**
	 * Restores volume and sound effects only in the three audio-driven modes, then stops capture;
	 * the receiver stays registered until FreeAction.
	 */
	public void Destroy() {
		if ( (decodeType == DECODE_BARCODE) || (decodeType == DECODE_CHIP) || (decodeType == DECODE_MCP) ){
			// Retrun to current volume back
			Log.e("Swipe", "Curr Volume=" + volumeCurrent);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					volumeCurrent, -2);
			
			// Retun the orignal sound effect if barcode on start
			if (soundEffect != 0) // if it is on, turn it on back
				Settings.System.putInt(gContext.getContentResolver(),
						Settings.System.SOUND_EFFECTS_ENABLED, 1);
		}

		StopWatching();
	}
	/**
	 * The native decoder is switched first. For barcode, chip and MCP, the current volume and
	 * sound-effect setting are saved before being overridden, and the scan and beep buffers are
	 * built.
	 */
	public void SetDecodeType(byte setType) {

		
		Log.e("SwipeApp", "Decode Type:" + setType);
		
		// Swipe Algorithm Set
		decodeType = setType;
		jniSetDecodeType(setType);
		
		if ( (decodeType == DECODE_BARCODE) || (decodeType == DECODE_CHIP) || (decodeType == DECODE_MCP) ){
			// Max up the current volume
			volumeCurrent = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			volumeMax = mAudioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			Log.e("Swipe", "Max Volume=" + volumeMax);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					volumeMax, -2);
			
			mAudioManager.loadSoundEffects(); // Load Default Sound
			// Effects

			try {
				soundEffect = Settings.System.getInt(
						gContext.getContentResolver(),
						Settings.System.SOUND_EFFECTS_ENABLED);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			
			// Turn off the sound effect if currently on
			if (soundEffect != 0) // if it is on, turn it off
				Settings.System.putInt(gContext.getContentResolver(),
						Settings.System.SOUND_EFFECTS_ENABLED, 0);
		
		
		
			// Make the packet for scan trigger signal
			prepareScanPacket();
		}
	}

	/**
	 * Each stereo 16-bit frame takes 4 bytes. At 44100 Hz, 14.7 samples per cycle gives a 3000 Hz
	 * tone. The OK beep is 882 frames (0.02 s, 3528 bytes) and the fail beep is 3528 frames (0.08
	 * s, 14112 bytes).
	 */
	private void prepareScanPacket() {
		scanData = MakeScanPacket();
		scanLength = scanData.length;
		// make the base data beep sound (stereo 16-bit, 14.7 samples per cycle)
		final double PERIOD = 14.7;
		int ptr = 0;
		beepOkData = new byte[3528];							/** 0.02sec */
		for (int i = 0; i < 882; i++) {
			short signal = (short) (32767 * Math.sin(2 * Math.PI * i / PERIOD));
			// Little-endian: low byte first, and the same sample goes to both left and right.
			beepOkData[ptr++] = (byte) (signal & 0xff);
			beepOkData[ptr++] = (byte) ((signal & 0xff00) >>> 8);			
			beepOkData[ptr++] = (byte) (signal & 0xff);
			beepOkData[ptr++] = (byte) ((signal & 0xff00) >>> 8);			
		}
		beepOkLength = ptr;
		
		ptr = 0;
		beepFailData = new byte[14112];							/** 0.08sec **/
		for (int i = 0; i < 3528; i++) {
			short signal = (short) (32767 * Math.sin(2 * Math.PI * i / PERIOD));
			beepFailData[ptr++] = (byte) (signal & 0xff);
			beepFailData[ptr++] = (byte) ((signal & 0xff00) >>> 8);			
			beepFailData[ptr++] = (byte) (signal & 0xff);
			beepFailData[ptr++] = (byte) ((signal & 0xff00) >>> 8);			
		}
		beepFailLength = ptr;
	}

	public int getEvent() {
		return sEvent.getEvent();
	}

	public int getIcError() {
		return icError.getIcError();
	}

	public void setOnEventSwipeCallback(OnSwipeEventCallback callback) {
		Log.e("SwipeLib", "Attach Callback !!!");
		myCallback = callback;
	}
	/**
	 * Only headset plug broadcasts are received; FreeAction must unregister on the same activity.
	 */
	public void HookAction(Activity activity) {
		IntentFilter filter = new IntentFilter();

		filter.addAction(Intent.ACTION_HEADSET_PLUG);

		activity.registerReceiver(mReceiver, filter);
	}
	
	/**
	 * Capture is stopped before unregistering, so no further events reach the callback after this.
	 */
	public void FreeAction(Activity activity){
		StopWatching();
		activity.unregisterReceiver(mReceiver);
	}


	/**
	 * The record buffer is ten times the minimum size, giving headroom while the thread is busy
	 * decoding a chunk. Recording starts before the thread so that its first read has a running
	 * recorder.
	 */
	public void StartWatching() {
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
				MIC_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING,
				bufferSize * 10);
		recorder.startRecording();
		isWatching = true;
		swipeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				WatchCardReader();
			}
		}, "swipe Thread");
		swipeThread.start();
	}

	public void StopWatching() {
		if (null != recorder) {
			// Cleared before join so that the loop ends after its current read; stopping the
			// recorder first would pull it out from under a running read.
			isWatching = false;
			// let the capture thread leave its read loop before the recorder goes
			try {
				swipeThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			recorder.stop();
			recorder.release();
			recorder = null;
			swipeThread = null;
		}
	}

	/**
	 * Audio is read even while unplugged, but it is only decoded when a headset is in. For each
	 * handled event code, the native event and result are copied into the holders and the callback
	 * is told. ClearEvent then stops the same event being reported again on the next chunk, and
	 * the scan lock is released. Plug codes, the raw codes listed and 0xff are ignored and not
	 * cleared.
	 */
	private void WatchCardReader() {

		int valid = 0;

		while (isWatching) {
			valid = recorder.read(data, 0, bufferSize);
				if (headsetState != 0) {
					
					// valid is the count read, so only filled samples are decoded.
					jniScanData(data, valid);
					
					switch (GetEvent()) {
						case SEvent.SEVENT_UNPLUG:
						case SEvent.SEVENT_PLUG:
						case 0x03:
						case 0x04:
						case 0x06:
							break;
	
						case SEvent.SEVENT_MSR:
							sEvent.setEvent(GetEvent());
							sResult.setResult(GetResult());
							Log.e("Swipe", "Event=" + sEvent.getEvent()
									+ "=-1=" + GetEvent() + " GetResult="
									+ sResult.getResult());
							if (myCallback != null) {
								myCallback.OnSwipeEvent(sEvent.getEvent(), 0, null);
							}
							ClearEvent();	
							scanTimer.cancel();
							scanStatus = SCAN_READY;
							break;

						case SEvent.SEVENT_BARCODE:
							sEvent.setEvent(GetEvent());
							sResult.setResult(GetResult());
							Log.e("SwipeBar", "Event=" + sEvent.getEvent()
									+ "=" + GetEvent() + "=" + GetEvent() + " GetResult="
									+ sResult.getResult());
							if (myCallback != null) {
								myCallback.OnSwipeEvent(sEvent.getEvent(), 0, null);
							}
							ClearEvent();	
							scanTimer.cancel();
							scanStatus = SCAN_READY;
							break;
	
						case SEvent.SEVENT_EMV_CONTROL:
						case SEvent.SEVENT_EMV_DATA:
						case SEvent.SEVENT_EMV_MSR:
							// Only the EMV events record the IC error code, which getIcError then
							// returns.
							icError.setIcError(GetIcError());
							sEvent.setEvent(GetEvent());
							sResult.setResult(GetResult());
							Log.e("EMV", "Event=" + sEvent.getEvent()
									+ "=-1=" + GetEvent() + " GetResult="
									+ sResult.getResult());
							if (myCallback != null) {
								myCallback.OnSwipeEvent(sEvent.getEvent(), 0, null);
							}
							ClearEvent();	
							scanTimer.cancel();
							scanStatus = SCAN_READY;
							break;
										
						case SEvent.SEVENT_SWIPE_INFO:
						case SEvent.SEVENT_SECURED_MSR:
							sEvent.setEvent(GetEvent());
							sResult.setResult(GetResult());
							Log.e("SII", "Event=" + sEvent.getEvent()
									+ "=-1=" + GetEvent() + " GetResult="
									+ sResult.getResult());
							if (myCallback != null) {
								myCallback.OnSwipeEvent(sEvent.getEvent(), 0, null);
							}
							ClearEvent();		
							scanTimer.cancel();
							scanStatus = SCAN_READY;
							break;
					
						case SEvent.SEVENT_MCP_ICCARD:
						case SEvent.SEVENT_MCP_MSR:
							sEvent.setEvent(GetEvent());
							sResult.setResult(GetResult());
							Log.e("MCP", "Event=" + sEvent.getEvent()
									+ "=-1=" + GetEvent() + " GetResult="
									+ sResult.getResult());
							if (myCallback != null) {
								myCallback.OnSwipeEvent(sEvent.getEvent(), 0, null);
							}
							ClearEvent();	
							scanTimer.cancel();
							scanStatus = SCAN_READY;
							break;
									
						case SEvent.SEVENT_RSA_MSR:
							sEvent.setEvent(GetEvent());
							sResult.setResult(GetResult());
							Log.e("SII", "Event=" + sEvent.getEvent()
									+ "=-1=" + GetEvent() + " GetResult="
									+ sResult.getResult());
							if (myCallback != null) {
								myCallback.OnSwipeEvent(sEvent.getEvent(), 0, null);
							}
							ClearEvent();	
							scanTimer.cancel();
							scanStatus = SCAN_READY;
							break;
							
						// This and the bypass event do not update sResult, so it keeps the
						// previous decode result.
						case SEvent.SEVENT_EMV_MSG:
							sEvent.setEvent(GetEvent());
							Log.e("EMV", "Event=" + sEvent.getEvent()
									);
							if (myCallback != null) {
								myCallback.OnSwipeEvent(sEvent.getEvent(), 0, null);
							}
							ClearEvent();	
							scanTimer.cancel();
							scanStatus = SCAN_READY;
							break;
							
						case SEvent.SEVENT_ICCARD_BYPASS:
							sEvent.setEvent(GetEvent());
							Log.e("EMV", "Event=" + sEvent.getEvent()
									);
							if (myCallback != null) {
								myCallback.OnSwipeEvent(sEvent.getEvent(), 0, null);
							}
							ClearEvent();	
							scanTimer.cancel();
							scanStatus = SCAN_READY;
							break;
												
						case 0xff:
							break;
						
					}
				}
		}
	}
	
	public void startScan() {
		Log.e("SwipeLib", "startScan:" + scanStatus);
		
		// The scan timer starts before the packet is written, so the timeout covers playback time
		// as well.
		if ( scanStatus == SCAN_READY ) {
			scanStatus = SCAN_WAIT;
			scanTimer.start();
			
			atScan.play();
			atScan.flush();
			// write may queue less than asked, so the offset advances by each returned count until
			// every packet byte is queued.
			for (int written = 0; written < scanLength; written += atScan.write(scanData, written, scanLength - written));
			
			atScan.flush();
			atScan.stop();
		} else {
			Log.e("SwipeLib", "Scan wait for result");
		}
	}

	/**
	 * A null payload is passed to native code with size 0. The waveform native code returns is
	 * played through the same track as scan packets; scanStatus is not touched.
	 */
	public void sendData(byte decType, byte[] sData) {
        byte[] txData;			// fill in byte[] txData

        if ( sData!=null) Log.e("SwipeLib", "sendData:" + Utils.toHexString(sData));
        if ( sData == null)
        	txData = jniGetSendData(decType, sData, 0);
        else
        	txData = jniGetSendData(decType, sData, sData.length);

        final int txSize = txData.length;
		atScan.play();
		atScan.flush();
		for (int written = 0; written < txSize; written += atScan.write(txData, written, txSize - written));
		
		atScan.flush();
		atScan.stop();
	}
	
	/**
	 * Blocks until the chosen beep buffer is fully queued on the notification track.
	 */
	public void scanBeep(boolean success) {
		
		atBeep.play();
		int written;
		if ( success == true ){
			for (written = 0; written < beepOkLength; written += atBeep.write(beepOkData, written, beepOkLength - written));
		}else{
			for (written = 0; written < beepFailLength; written += atBeep.write(beepFailData, written, beepFailLength - written));
		}

		atBeep.flush();
		atBeep.stop();
	}
	
	/**
	 * Only when plugged in and in barcode mode: either volume key triggers a scan on key down.
	 * Both down and up are consumed, so the system volume does not change while scanning with the
	 * keys.
	 */
	public boolean HookKeyEvent(KeyEvent event) {
		boolean consumed = false;
		if (headsetState == 1) { 		// Headset Plug In
			if (decodeType == DECODE_BARCODE) {
				int action = event.getAction();
				int keyCode = event.getKeyCode();
				switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP:
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					if (action == KeyEvent.ACTION_DOWN) {
						Log.d("Volume", "Up Pressed");
						startScan();
					}
					consumed = true;
					break;
				}
			}
		}
		return consumed;
	}
	
	/**
	 * Native codes 0, 1 and 2 map to 'A', 'B' and 'C'; any other value gives 'U'.
	 */
	public char getSwipeMode() {
		int sMode = GetSwipeMode();
        char retMode;
        switch ( sMode ){
        case 0:
        	retMode = 'A';
        	break;
        case 1:
        	retMode = 'B';
        	break;
        case 2:
        	retMode = 'C';
        	break;
        default:
        	retMode = 'U';
        	break;
        }
		
		return retMode;
	}
	
	/**
	 * The native methods below come from the two libraries loaded in the constructor; jniScanData
	 * decodes a chunk, and GetEvent, GetResult and GetIcError then read the outcome.
	 */
	public native void jniSetModel(String name);
	
	public native String GetVersion();

	public native int jniScanData(short chunk[], int size);
	
	public native byte[] MakeScanPacket();
	
	public native void setForce(int impedence, int acGain, int ctGain);
	
	public native void setNoiseLevel(int level );
	
	public native int ClearEvent();
	
	public native int GetMicRate();
	
	public native byte[] jniGetSendData(byte decType, byte data[], int size);
	
	public native void SetDebugLevel(int debugLevel);

	public native void setRecStart();
	
	public native void SetRecClear();
	
	public native int GetResult();  

	public native int GetEvent();  
	
	public native int GetIcError();
	
	public native short[] GetRecBuffer();
	
	public native short getNoiseLevel();

	public native void setValidCheck(boolean enable);
	
	public native void jniSetDecodeType(byte decodeType);

	public native byte GetSwipeMode();
}
