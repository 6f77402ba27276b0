package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.seldelia.aes.CBC256Cipher;

/**
 * Stand-in for the reader maker's native core, libSwipeNative, which can't be had: the one state that
 * the SwipeHandler, SwifmPkt and SwipeManager native stand-ins share, and this stand-in's own line coding.
 *
 * Line coding (the stand-in's own, not the maker's): one 16-bit sample a byte, (byte + 1) * 100;
 * SYNC opens a frame, END closes it, 0 is silence. App to reader: 16-bit little-endian stereo PCM,
 * both channels alike, a frame = decode type + packet (a frame of the decode type alone is the scan
 * trigger). Reader to app: mono samples, a frame = event, result, IC error, payload.
 */
final class SwipeNative {
	static final String VERSION = "SwipeNative stand-in 1.0";
	static final int MIC_RATE = 44100;
	static final int NO_EVENT = 0xff;
	static final short SYNC = 30000, END = -30000;

	// set by the app
	static String model;
	static byte decodeType;
	static int impedance, acGain, ctGain;

	// set by the reader's frames
	static int event, result, icError, track3Type, keyIndex;
	static byte swipeMode;
	static byte[] bypass, track1, track2, track3;
	private static Decoder fromReader;

	static {
		reset();
	}

	static synchronized void reset() {
		event = NO_EVENT;
		result = icError = track3Type = keyIndex = 0;
		swipeMode = (byte) 0xff;
		bypass = track1 = track2 = track3 = new byte[0];
		fromReader = new Decoder();
	}

	static short[] encode(byte[] frame) {
		short[] s = new short[frame.length + 2];
		s[0] = SYNC;
		for (int i = 0; i < frame.length; i++)
			s[i + 1] = (short) (((frame[i] & 0xff) + 1) * 100);
		s[s.length - 1] = END;
		return s;
	}

	static byte[] stereo(byte[] frame) {
		short[] s = encode(frame);
		byte[] pcm = new byte[s.length * 4];
		for (int i = 0; i < s.length; i++)
			for (int ch = 0; ch < 2; ch++) {
				pcm[i * 4 + ch * 2] = (byte) s[i];
				pcm[i * 4 + ch * 2 + 1] = (byte) (s[i] >> 8);
			}
		return pcm;
	}

	/** Frames out of samples, across calls. */
	static final class Decoder {
		private ByteArrayOutputStream frame;

		byte[] push(short s) {
			if (s == SYNC) {
				frame = new ByteArrayOutputStream();
			} else if (s == END && frame != null) {
				byte[] f = frame.toByteArray();
				frame = null;
				return f;
			} else if (frame != null && s > 0) {
				frame.write(Math.round(s / 100f) - 1);
			}
			return null;
		}
	}

	/** jniScanData: a whole frame from the reader sets event, result, IC error and the packet or tracks. */
	static synchronized int scan(short[] chunk, int size) {
		int frames = 0;
		for (int i = 0; i < size; i++) {
			byte[] f = fromReader.push(chunk[i]);
			if (f == null || f.length < 3)
				continue;
			frames++;
			event = f[0] & 0xff;
			result = f[1] & 0xff;
			icError = f[2] & 0xff;
			byte[] payload = Arrays.copyOfRange(f, 3, f.length);
			if (event == 25) {
				bypass = payload;
			} else if (event == 16 && result == 7 && payload.length > 0) {
				swipeMode = payload[0];
			} else if (event == 18 && result == 2) {
				// key index, then track 1, track 3 (each a length byte and values), track 3 type, track 2 text
				int p = 0;
				keyIndex = payload[p++] & 0xff;
				track1 = Arrays.copyOfRange(payload, p + 1, p += 1 + (payload[p] & 0xff));
				track3 = Arrays.copyOfRange(payload, p + 1, p += 1 + (payload[p] & 0xff));
				track3Type = payload[p++];
				track2 = Arrays.copyOfRange(payload, p, payload.length);
			}
		}
		return frames;
	}

	/** SWIFM packet: type, length (4 bytes LE), slot, seq, three bytes (RFU, or status, error, chain/clock), data. */
	static byte[] packet(int type, int slot, int seq, int b7, int b8, byte[] data) {
		byte[] p = new byte[10 + data.length];
		p[0] = (byte) type;
		for (int i = 0; i < 4; i++)
			p[1 + i] = (byte) (data.length >> (8 * i));
		p[5] = (byte) slot;
		p[6] = (byte) seq;
		p[7] = (byte) b7;
		p[8] = (byte) b8;
		System.arraycopy(data, 0, p, 10, data.length);
		return p;
	}

	/**
	 * Track 2 as the reader encrypts it: key index + 32 bytes. ABA nibbles (B start, D '=', F end),
	 * each 4-byte word reversed, AES-256-CBC with rows keyIndex and keyIndex + 1 of the reader's key table,
	 * which is the same placeholder of zeros as CBC256Cipher's: no real key is made.
	 */
	static byte[] encryptTrack2(int keyIndex, byte[] track2) {
		byte[][] keyTable = new byte[257][16];
		byte[] nibbles = new byte[64];
		int n = 0;
		nibbles[n++] = 0x0B;
		for (char c : new String(track2, StandardCharsets.US_ASCII).toCharArray())
			nibbles[n++] = (byte) (c == '=' ? 0x0D : Character.digit(c, 16));
		nibbles[n] = 0x0F;
		byte[] plain = new byte[32];
		for (int i = 0; i < 32; i++)
			plain[i / 4 * 4 + 3 - (i % 4)] = (byte) (nibbles[i * 2] << 4 | nibbles[i * 2 + 1]);
		byte[] key = new byte[32];
		System.arraycopy(keyTable[keyIndex], 0, key, 0, 16);
		System.arraycopy(keyTable[keyIndex + 1], 0, key, 16, 16);
		byte[] out = new byte[33];
		out[0] = (byte) keyIndex;
		System.arraycopy(CBC256Cipher.CBC_Encode(key, plain), 0, out, 1, 32);
		return out;
	}
}
