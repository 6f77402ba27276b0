package standin;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import com.seldelia.bypass.SwifmCmd;

/**
 * Stand-in for the audio-jack card reader, a device, with the card in it. It hears what the app plays
 * on the music stream (ShadowAudioTrack) and answers through the microphone (ShadowAudioRecord), in
 * SwipeNative's line coding: silence between frames, each read taking about 10 ms as real audio would.
 * A frame starts only while the app's main looper has nothing waiting, as a real reader's next frame
 * comes after the app has taken the last one. Its chip answers like a T=0 card, laid out from a card file.
 */
public class Reader implements ShadowAudioTrack.OnAudioDataWrittenListener, ShadowAudioRecord.AudioRecordSource {
	static final Charset TIS620 = Charset.forName("TIS-620");
	private static final byte[] ATR = { 0x3B, 0x67, 0x00, 0x00, 0x2D, 0x20, 0x36, 0x00, 0x78, (byte) 0x90, 0x00 };

	private final ArrayDeque<short[]> frames = new ArrayDeque<>();
	private short[] sending;
	private int sent;
	private boolean answered;
	private long lastRead;
	private final SwipeNative.Decoder heard = new SwipeNative.Decoder();
	/** every frame heard from the app: decode type + packet */
	public final List<byte[]> received = new ArrayList<>();
	private Card card;
	private int swipes;

	public Reader connect() {
		ShadowAudioTrack.addAudioDataListener(this);
		ShadowAudioRecord.setSource(this);
		return this;
	}

	public void plug(boolean in) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
				.putExtra("state", in ? 1 : 0).putExtra("microphone", 1));
	}

	/** on: event 16, result 7, with the reader's swipe mode (0, 'A'); off: result 8 */
	public void power(boolean on) {
		send(16, on ? 7 : 8, 0, on ? new byte[] { 0 } : new byte[0]);
	}

	public void insert(Card c) {
		card = c;
		send(16, 12, 0, new byte[0]);
		send(25, 2, 0, slotStatus(0));
	}

	public void eject() {
		card = null;
		send(16, 13, 0, new byte[0]);
		send(25, 2, 0, slotStatus(0));
	}

	/** event 18, result 2: key index, track 1, track 3 (length + values), track 3 type, track 2 */
	public void swipe(Card c) {
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		p.write(swipes++ % 256);
		for (byte[] t : new byte[][] { c.track1, c.track3 }) {
			p.write(t.length);
			p.write(t, 0, t.length);
		}
		p.write(c.track3Type);
		p.write(c.track2, 0, c.track2.length);
		send(18, 2, 0, p.toByteArray());
	}

	private synchronized void send(int event, int result, int icError, byte[] payload) {
		byte[] f = new byte[3 + payload.length];
		f[0] = (byte) event;
		f[1] = (byte) result;
		f[2] = (byte) icError;
		System.arraycopy(payload, 0, f, 3, payload.length);
		frames.add(SwipeNative.encode(f));
	}

	private byte[] slotStatus(int seq) {
		return withCheck(SwipeNative.packet(SwifmCmd.SWIFM_RESP_SLOT_STATUS, 0, seq, card == null ? 0 : 1, 0, new byte[0]));
	}

	private static byte[] withCheck(byte[] p) {
		byte[] out = Arrays.copyOf(p, p.length + 1);
		for (byte b : p)
			out[p.length] ^= b;
		return out;
	}

	/** frames queued, on the line, or just read and not yet followed by silence, while the app listens */
	public synchronized boolean busy() {
		return (sending != null || !frames.isEmpty() || answered) && System.currentTimeMillis() - lastRead < 500;
	}

	@Override
	public void onAudioDataWritten(AudioTrack track, byte[] audio, AudioFormat format) {
		if (track.getAudioAttributes().getVolumeControlStream() != AudioManager.STREAM_MUSIC)
			return; // a beep, not for the reader
		for (int i = 0; i + 1 < audio.length; i += 4) {
			byte[] f = heard.push((short) ((audio[i] & 0xff) | audio[i + 1] << 8));
			if (f != null)
				hear(f);
		}
	}

	private void hear(byte[] f) {
		received.add(f);
		if (f.length < 11 || f[0] != 0x10)
			return; // the scan trigger: no barcode engine here
		int len = (f[2] & 0xff) | (f[3] & 0xff) << 8;
		int seq = f[7];
		byte[] data = Arrays.copyOfRange(f, 11, 11 + len);
		byte[] answer;
		if (card == null || (f[1] != SwifmCmd.SWIFM_REQ_ICC_POWERON && f[1] != SwifmCmd.SWIFM_REQ_XFRBLOCK)) {
			send(25, 2, 0, slotStatus(seq));
			return;
		} else if (f[1] == SwifmCmd.SWIFM_REQ_ICC_POWERON) {
			answer = card.mute ? new byte[0] : ATR;
		} else {
			answer = card.apdu(data);
		}
		int error = card.mute ? 0xFE : 0;
		send(25, 2, error, withCheck(SwipeNative.packet(SwifmCmd.SWIFM_RESP_DATABLOCK, 0, seq, 0, error, answer)));
	}

	@Override
	public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
		boolean next;
		synchronized (this) {
			next = sending == null && !frames.isEmpty() && Looper.getMainLooper().getQueue().isIdle();
		}
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			return 0;
		}
		synchronized (this) {
			lastRead = System.currentTimeMillis();
			if (next && sending == null) {
				sending = frames.poll();
				sent = 0;
			}
			if (sending == null) {
				answered = false;
				int n = Math.min(size, 441);
				Arrays.fill(buf, off, off + n, (short) 0);
				return n;
			}
			int n = Math.min(size, sending.length - sent);
			System.arraycopy(sending, sent, buf, off, n);
			sent += n;
			if (sent == sending.length)
				sending = null;
			answered = true;
			return n;
		}
	}

	/** A Thai ID card from a UTF-8 .properties card file (version, cid, nameTh, nameEn, birth, issue, expire,
	 * address, photo, mute, track1, track2, track3, track3Type): its chip's memory and its stripe. */
	public static class Card {
		final byte[] memory = new byte[0x1579 + 160];
		final boolean mute;
		final byte[] track1, track2, track3;
		final int track3Type;
		private byte[] pending = new byte[0];

		public Card(File file) throws IOException {
			Properties p = new Properties();
			if (file != null) // no file: a blank card
				try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
					p.load(in);
				}
			Arrays.fill(memory, (byte) ' ');
			String version = p.getProperty("version", "0003");
			put(0x0000, version, 4);
			put(0x0004, p.getProperty("cid", ""), 13);
			put(0x0011, p.getProperty("nameTh", ""), 100);
			put(0x0075, p.getProperty("nameEn", ""), 100);
			put(0x00D9, p.getProperty("birth", ""), 8);
			put(0x0167, p.getProperty("issue", ""), 8);
			put(0x016F, p.getProperty("expire", ""), 8);
			// the photo: 2-byte big-endian length (0 without a photo), then the image
			byte[] photo = p.containsKey("photo")
					? Files.readAllBytes(new File(file.getParentFile(), p.getProperty("photo")).toPath()) : new byte[0];
			int at = version.equals("0002") ? 0x017B : 0x0179;
			memory[at] = (byte) (photo.length >> 8);
			memory[at + 1] = (byte) photo.length;
			System.arraycopy(photo, 0, memory, at + 2, photo.length);
			put(0x1579, p.getProperty("address", ""), 160);
			mute = Boolean.parseBoolean(p.getProperty("mute", "false"));
			track3Type = Integer.parseInt(p.getProperty("track3Type", "1"));
			track1 = values(p.getProperty("track1", ""), false);
			track2 = p.getProperty("track2", "").getBytes(StandardCharsets.US_ASCII);
			track3 = values(p.getProperty("track3", ""), track3Type == 2);
		}

		private void put(int at, String text, int size) {
			byte[] b = text.getBytes(TIS620);
			System.arraycopy(b, 0, memory, at, Math.min(size, b.length));
		}

		// the stripe's character values: IATA, character - 0x20; ABA, the index in "0123456789*+,-./"
		private static byte[] values(String text, boolean aba) {
			byte[] b = text.getBytes(TIS620);
			for (int i = 0; i < b.length; i++)
				b[i] = (byte) (aba ? "0123456789*+,-./".indexOf(b[i]) : (b[i] & 0xff) - 0x20);
			return b;
		}

		/** T=0: SELECT and READ BINARY answer 61 Le, GET RESPONSE gives the data + 90 00. */
		byte[] apdu(byte[] c) {
			switch (c[1]) {
			case (byte) 0xA4:
				pending = Arrays.copyOfRange(c, 5, 5 + (c[4] & 0xff));
				return new byte[] { 0x61, (byte) pending.length };
			case (byte) 0xB0:
				int at = (c[2] & 0xff) << 8 | (c[3] & 0xff);
				int le = c[c.length - 1] & 0xff;
				pending = Arrays.copyOfRange(memory, Math.min(at, memory.length), Math.min(at + le, memory.length));
				return new byte[] { 0x61, (byte) pending.length };
			case (byte) 0xC0:
				byte[] r = Arrays.copyOf(pending, Math.min(c[4] & 0xff, pending.length) + 2);
				r[r.length - 2] = (byte) 0x90;
				r[r.length - 1] = 0x00;
				return r;
			default:
				return new byte[] { 0x6D, 0x00 };
			}
		}
	}
}
