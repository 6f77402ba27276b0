/*
 * Unit checks for library helpers. They cover an AES-256-CBC round trip and track-2 decoding from
 * both wire byte orders. They also check SwifmPkt parsing of data-block and slot-status packets
 * and its command building, and MainActivity's hex, ASCII, Thai-name and track-3 text helpers.
 */
package th.co.dordador.eregisdtac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seldelia.aes.CBC256Cipher;
import com.seldelia.bypass.SwifmPkt;
import com.seldelia.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	// key index + track 2 as the reader sends it: ABA nibbles, words byte-reversed, AES-256-CBC with the zero key table
	static byte[] encrypted(String nibbles, boolean wordReversedOnTheLine) {
		// Nibble i goes to byte i/8*4 + 3 - (i/2 % 4), with even i in the high half: for "12B6"
		// byte 3 becomes 0x12 and byte 2 becomes 0xB6, so each 4-byte word is stored reversed, and
		// unused bytes stay zero.
		byte[] plain = new byte[32];
		for (int i = 0; i < nibbles.length(); i++)
			plain[i / 8 * 4 + 3 - (i / 2 % 4)] |= Character.digit(nibbles.charAt(i), 16) << (i % 2 == 0 ? 4 : 0);
		byte[] cipher = CBC256Cipher.CBC_Encode(new byte[32], plain);
		byte[] rx = new byte[33];
		// rx[0] is the key index, and the tests later overwrite it with 254 and 255 to reach the
		// last rows.
		rx[0] = 7;
		for (int i = 0; i < 32; i++)
			rx[1 + i] = cipher[wordReversedOnTheLine ? i / 4 * 4 + 3 - (i % 4) : i];
		return rx;
	}

	@Test
	public void cbc256CipherDecodesTrack2() {
		byte[] key = Utils.fromHexString("000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F");
		byte[] message = "a 32-byte message for AES CBC !!".getBytes();
		assertArrayEquals(message, CBC256Cipher.CBC_Decode(key, CBC256Cipher.CBC_Encode(key, message)));

		// nibbles before the start sentinel B are dropped, D is '=', F ends the track
		assertEquals("6007641234=2512", CBC256Cipher.McpDecode(encrypted("12B6007641234D2512F999", false)));
		assertEquals("6007641234=2512", CBC256Cipher.AesDecode(encrypted("12B6007641234D2512F999", true)));

		// key indexes 254 and 255 have their two rows too
		byte[] last = encrypted("B6007641234D2512F", false);
		last[0] = (byte) 255;
		assertEquals("6007641234=2512", CBC256Cipher.McpDecode(last));
		last = encrypted("B6007641234D2512F", true);
		last[0] = (byte) 254;
		assertEquals("6007641234=2512", CBC256Cipher.AesDecode(last));
	}

	@Test
	public void parserReadsDataBlockAndSlotStatusPackets() {
		SwifmPkt pkt = new SwifmPkt();
		// Response byte 0x80, then the length 4 as four little-endian bytes, sequence 7 at index 6
		// and data from index 10, followed by one trailing byte; the last two data bytes form the
		// status word 0x6A82.
		assertTrue(pkt.Parser(Utils.fromHexString("80 04 00 00 00 00 07 00 00 00 01 02 6A 82 00")));
		assertEquals((byte) 0x80, pkt.getResp());
		assertEquals(4, pkt.getLen());
		assertEquals(7, pkt.getSeq());
		assertArrayEquals(Utils.fromHexString("01 02 6A 82"), pkt.getData());
		assertEquals((short) 0x6A82, pkt.getSw1Sw2());

		assertTrue(pkt.Parser(Utils.fromHexString("81 00 00 00 00 00 02 01 00 00 00")));
		// In this 0x81 packet the only nonzero bytes past the header byte are sequence 2 at index
		// 6 and the status 1 at index 7.
		assertEquals(1, pkt.getStatus());
		assertEquals(0, pkt.getSw1());

		// Only two of the four declared data bytes are present, so Parser rejects the packet.
		assertFalse(pkt.Parser(Utils.fromHexString("80 04 00 00 00 00 07 00 00 00 01 02")));
	}

	@Test
	public void swifmPktBuildsEmvCommands() {
		SwifmPkt pkt = new SwifmPkt();
		// Each command is a 10-byte header followed by the APDU. Header byte 1 is the APDU length
		// (0x0C = 12, 0x05 = 5), and byte 6 is a sequence that rises with each call on the same
		// SwifmPkt: 0, 1, 2.
		assertEquals("6F0C000000" + "0000000000" + "00A4040007A0000000031010", Utils.toHexString(pkt.makeAidVisaCmd()));
		assertEquals("6F0C000000" + "0001000000" + "00A4040007A0000000041010", Utils.toHexString(pkt.makeAidMasterCmd()));
		assertEquals("6F05000000" + "0002000000" + "00B2010C00", Utils.toHexString(pkt.makeReadRecCmd(1, 0x0C)));
	}

	@Test
	public void mainActivityByteAndTextHelpers() throws Exception {
		MainActivity app = new MainActivity();
		byte[] bytes = { 0x00, (byte) 0xFF, 0x10, 0x7A };
		// MainActivity's hex helper writes lowercase, unlike Utils.toHexString.
		assertEquals("00ff107a", app.toHexString(bytes));
		assertArrayEquals(bytes, app.fromHexString("00ff107a"));
		assertEquals("Hi!", app.toAsciiString("Hi!".getBytes("US-ASCII")));
		// The three-argument form reads from offset 1 for 2 bytes.
		assertEquals("i!", app.toAsciiString("Hi!".getBytes("US-ASCII"), 1, 2));

		byte[] name = "นาย สมชาย  ".getBytes("windows-874");
		// The copy gets two extra bytes, 0x90 and 0, as a trailing status word after the name.
		byte[] withStatus = java.util.Arrays.copyOf(name, name.length + 2);
		withStatus[name.length] = (byte) 0x90;
		// A clone is passed so the second call gets the original bytes whatever this call does to
		// its array.
		assertEquals("นายสมชาย", app.byteArrayToUnicodeString(withStatus.clone()));
		// This form keeps the inner space, and the two status bytes come out as two more trailing
		// spaces, giving four.
		assertEquals("นาย สมชาย    ", app.byteArrayToUnicodeStringForNameTH(withStatus));
		// Values index into "0123456789*+,-./", so 10 gives '*' and 15 gives '/'.
		assertEquals("0129*/", app.tr3ToString(new byte[] { 0, 1, 2, 9, 10, 15 }));
	}
}
