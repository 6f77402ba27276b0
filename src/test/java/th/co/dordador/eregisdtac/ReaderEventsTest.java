/*
 * Checks how the app turns reader events into page status calls, and SwipeHandler's other public
 * calls. Plug and unplug are headset-plug broadcasts, while on, off, insert and eject are frames
 * the Reader plays to the app's microphone. Each line runs through Phone.run with no card
 * directory, which settles the looper and returns the new WebView URLs. Frames show on the page
 * only while the reader counts as plugged in.
 */
package th.co.dordador.eregisdtac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.provider.Settings;
import android.view.KeyEvent;

import com.seldelia.handler.SwipeHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class ReaderEventsTest {
	Phone phone;

	@Before
	public void start() {
		phone = Phone.start();
		// Discards the URLs from start-up so each test sees only its own.
		phone.drain();
	}

	@After
	public void quit() {
		phone.quit();
	}

	List<String> run(String line) throws Exception {
		return phone.run(line, null);
	}

	static List<String> status(String... s) {
		List<String> urls = new ArrayList<>();
		for (String one : s)
			urls.add("javascript:showStatus({\"Status\":\"" + one + "\"});");
		return urls;
	}

	@Test
	public void plugAndUnplugShowOnThePage() throws Exception {
		assertEquals(status("ติดตั้งเครื่องอ่านบัตรแล้ว"), run("plug"));
		assertEquals(status("เครื่องอ่านบัตรถูกถอดแล้ว"), run("unplug"));
	}

	@Test
	public void readerEventsShowOnThePage() throws Exception {
		run("plug");
		assertEquals(status("เครื่องอ่านบัตรพร้อมใช้งาน"), run("on"));
		// Reader.insert and eject each queue an event frame and then a slot-status frame, and the
		// page gets two statuses.
		assertEquals(status("Insert", "IC Card Found"), run("insert"));
		assertEquals(status("Eject", "IC Card Not Found"), run("eject"));
		assertEquals(status("ปิดเครื่องอ่านบัตรแล้ว"), run("off"));
	}

	@Test
	public void framesFromAReaderNotPluggedInAreIgnored() throws Exception {
		// Before any plug, an on frame shows nothing, and after an unplug an insert shows nothing
		// either.
		assertEquals(status(), run("on"));
		run("plug");
		run("unplug");
		assertEquals(status(), run("insert"));
	}

	@Test
	public void leavingRestoresVolumeAndSoundEffectsAndStopsWatching() throws Exception {
		run("plug"); // the plug broadcast keeps the settings saved before they were changed
		AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
		// While plugged, the music stream is at its maximum volume and sound effects are off.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(0, Settings.System.getInt(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.System.SOUND_EFFECTS_ENABLED));
		Thread watch = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().equals("swipe Thread")).findFirst().get();
		// Quitting loads about:blank and returns the settings to Phone.start's values: volume
		// START_VOLUME and sound effects 1.
		assertEquals(Arrays.asList("about:blank", "music volume " + Phone.START_VOLUME + ", sound effects 1"), run("quit"));
		watch.join(2000);
		// The "swipe Thread" watcher must end within 2 s once the activity is destroyed.
		assertFalse(watch.isAlive());
	}

	@Test
	public void keysGoThroughHookKeyEvent() throws Exception {
		run("plug");
		KeyEvent volumeUp = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		// In the default chip mode HookKeyEvent returns false, and dispatching the key sends no
		// frame.
		assertFalse(phone.activity.swipeHandler.HookKeyEvent(volumeUp)); // chip mode lets keys through
		phone.activity.dispatchKeyEvent(volumeUp);
		assertEquals(0, phone.reader.received.size());

		phone.activity.swipeHandler.SetDecodeType(SwipeHandler.DECODE_BARCODE);
		assertTrue(phone.activity.dispatchKeyEvent(volumeUp)); // barcode mode: the key triggers a scan
		// In barcode mode the reader hears a one-byte frame holding the decode type.
		assertArrayEquals(new byte[] { SwipeHandler.DECODE_BARCODE }, phone.reader.received.get(0));
	}

	@Test
	public void swipeHandlersOtherPublicCalls() throws Exception {
		SwipeHandler handler = phone.activity.swipeHandler;
		handler.startScan();
		// The second call sends nothing while the first scan is unanswered, so only one frame is
		// heard.
		handler.startScan(); // waits for the first scan's result
		assertEquals(1, phone.reader.received.size());
		assertArrayEquals(new byte[] { SwipeHandler.DECODE_CHIP }, phone.reader.received.get(0));

		int[] beeped = new int[1];
		ShadowAudioTrack.addAudioDataListener((track, audio, format) -> {
			// Only notification-stream tracks count, because the Reader ignores everything but the
			// music stream.
			if (track.getAudioAttributes().getVolumeControlStream() == AudioManager.STREAM_NOTIFICATION)
				beeped[0] += audio.length;
		});
		handler.scanBeep(true);
		assertEquals(3528, beeped[0]);
		handler.scanBeep(false);
		// scanBeep(false) writes 14112 bytes, four times the 3528 of scanBeep(true).
		assertEquals(3528 + 14112, beeped[0]);

		// 'U' before any frame; after the on frame, whose mode byte is 0, the mode reads 'A'.
		assertEquals('U', handler.getSwipeMode());
		run("plug");
		run("on");
		assertEquals('A', handler.getSwipeMode());
		assertEquals(0, handler.getIcError());
		assertEquals(44100, handler.getValidSampleRates());
	}

	@Test
	public void freeActionUnregistersAndStopsWatching() throws Exception {
		phone.activity.swipeHandler.FreeAction(phone.activity);
		// After FreeAction, neither the plug broadcast nor a later on frame yields a status.
		assertEquals(status(), run("plug"));
		assertEquals(status(), run("on"));
	}
}
