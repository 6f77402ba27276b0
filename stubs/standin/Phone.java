package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import th.co.dordador.eregisdtac.MainActivity;

/**
 * The start (stand-in for the phone that hosts the app): runs MainActivity under Robolectric, which has
 * no entry but a test runner, with the reader stand-in on the headset jack, and plays a session file
 * (-Dsession=FILE): plug, unplug, on, off, insert FILE, eject, swipe FILE, read 0|1, key KEYCODE_..., quit.
 * After each line it runs the main looper until the app is quiet and prints the URLs the WebView got.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
	public static final int START_VOLUME = 5;

	public ActivityController<MainActivity> controller;
	public MainActivity activity;
	public Reader reader;

	public static void main(String[] args) {
		Result r = new JUnitCore().run(Phone.class);
		for (Failure f : r.getFailures())
			System.out.println(f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void session() throws Exception {
		File file = new File(System.getProperty("session"));
		Phone phone = start();
		System.out.println("start");
		print(phone.drain());
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			System.out.println("> " + line);
			print(phone.run(line, file.getParentFile()));
		}
	}

	// a Picture is shown by its length
	private static void print(List<String> lines) {
		for (String l : lines) {
			Matcher m = Pattern.compile("\"Picture\":\"([^\"]*)\"").matcher(l);
			if (m.find())
				l = m.replaceFirst("\"Picture\":\"<" + Base64.getDecoder().decode(m.group(1).replace("\\/", "/")).length + " bytes>\"");
			System.out.println("  " + l);
		}
	}

	/** The phone with the music volume at 5 and sound effects on; the app started and its page loaded. */
	public static Phone start() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		Settings.System.putInt(cr, Settings.System.SOUND_EFFECTS_ENABLED, 1);
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, START_VOLUME, 0);
		SwipeNative.reset();
		ShadowPageWebView.urls.clear();
		Phone p = new Phone();
		p.reader = new Reader().connect();
		p.controller = Robolectric.buildActivity(MainActivity.class).setup();
		p.activity = p.controller.get();
		((ShadowWebView) Shadow.extract(ShadowPageWebView.page)).performSuccessfulPageLoadClientCallbacks();
		p.settle();
		return p;
	}

	static AudioManager audio() {
		return RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
	}

	/** Runs the main looper until the app and the reader are quiet. */
	public void settle() {
		try {
			for (int quiet = 0; quiet < 3; Thread.sleep(10)) {
				shadowOf(Looper.getMainLooper()).idle();
				quiet = reader.busy() || !Looper.getMainLooper().getQueue().isIdle() ? 0 : quiet + 1;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The URLs the WebView got since the last call. */
	public List<String> drain() {
		List<String> got = new ArrayList<>(ShadowPageWebView.urls);
		ShadowPageWebView.urls.clear();
		return got;
	}

	/** Leaves the app: finish, then onDestroy. */
	public void quit() {
		if (!activity.isDestroyed())
			controller.pause().stop().destroy();
	}

	/** One session line; the URLs it brought, then what it printed itself. */
	public List<String> run(String line, File dir) throws Exception {
		String[] w = line.trim().split("\\s+", 2);
		String arg = w.length > 1 ? w[1] : "";
		List<String> said = new ArrayList<>();
		switch (w[0]) {
		case "plug": reader.plug(true); break;
		case "unplug": reader.plug(false); break;
		case "on": reader.power(true); break;
		case "off": reader.power(false); break;
		case "insert": reader.insert(new Reader.Card(arg.isEmpty() ? null : new File(dir, arg))); break;
		case "eject": reader.eject(); break;
		case "swipe": reader.swipe(new Reader.Card(new File(dir, arg))); break;
		case "read":
			// the page calling swipeClass.readCardData through the interface MainActivity registered
			Object swipeClass = ((ShadowWebView) Shadow.extract(ShadowPageWebView.page)).getJavascriptInterface("swipeClass");
			swipeClass.getClass().getMethod("readCardData", int.class).invoke(swipeClass, Integer.parseInt(arg));
			break;
		case "key":
			int code = KeyEvent.keyCodeFromString(arg);
			said.add("dispatchKeyEvent(" + arg + ") = " + activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)));
			break;
		case "quit":
			quit();
			ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
			said.add("music volume " + audio().getStreamVolume(AudioManager.STREAM_MUSIC) + ", sound effects "
					+ Settings.System.getInt(cr, Settings.System.SOUND_EFFECTS_ENABLED, -1));
			break;
		default:
			throw new IllegalArgumentException("unknown session line: " + line);
		}
		settle();
		List<String> got = drain();
		got.addAll(said);
		return got;
	}
}
