/*
 * Swipes stripe card files through the reader and checks the app's setDataFromReadMagnetic call.
 * The Reader sends one frame with a key index, then track 1 and track 3 as length-prefixed
 * character values, the track-3 type and track 2 as ASCII. The tests cover a short and a long
 * layout of the stripe fields. A missing track 1 gives a status before the data, and a stripe with
 * too few fields gives onError.
 */
package th.co.dordador.eregisdtac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class MagneticTest {
	static final File CARDS = new File("stubs/cards");
	Phone phone;

	@Before
	public void start() throws Exception {
		phone = Phone.start();
		phone.run("plug", CARDS);
	}

	@After
	public void quit() {
		phone.quit();
	}

	static JSONObject magnetic(String url) throws Exception {
		String call = "javascript:setDataFromReadMagnetic(";
		assertTrue(url, url.startsWith(call));
		// Cuts the prefix and the trailing ");", leaving the JSON argument.
		return new JSONObject(url.substring(call.length(), url.length() - 2));
	}

	@Test
	public void swipeGivesTheShortLayout() throws Exception {
		List<String> got = phone.run("swipe stripe-short.properties", CARDS);
		assertEquals(1, got.size());
		JSONObject card = magnetic(got.get(0));
		assertEquals("3100100123456", card.getString("NationalID"));
		assertEquals("MR.SOMCHAI JAIDEE", card.getString("NameEn"));
		assertEquals("19870115", card.getString("BirthDate"));
		// Track 2 is sent as plain ASCII and must come back unchanged.
		assertEquals("6007643100100123456=27011987", card.getString("Track2"));
	}

	@Test
	public void swipeGivesTheLongLayout() throws Exception {
		JSONObject card = magnetic(phone.run("swipe stripe-long.properties", CARDS).get(0));
		assertEquals("3100100123456", card.getString("NationalID"));
		assertEquals("19870115", card.getString("BirthDate"));
		// The long layout also carries the Thai address and Thai name, which the short test does
		// not check.
		assertEquals("99/1 หมู่ 4;ซอยจรัญสนิทวงศ์ 75;ตำบลบางพลัด;อำเภอบางพลัด;กรุงเทพมหานคร", card.getString("Address"));
		assertEquals("นายสมชาย ใจดี", card.getString("Name"));
	}

	@Test
	public void aMissingTrackShowsItsStatus() throws Exception {
		List<String> got = phone.run("swipe stripe-no-track1.properties", CARDS);
		// The status comes first, and the data still follows as the second URL.
		assertEquals("javascript:showStatus({\"Status\":\"ไม่มีข้อมูล Track1\"});", got.get(0));
		JSONObject card = magnetic(got.get(1));
		// The missing track is absent from the JSON, not present as an empty string.
		assertTrue(!card.has("Track1"));
		assertEquals("6007643100100123456=27011987", card.getString("Track2"));
	}

	@Test
	public void tooFewFieldsGiveAnError() throws Exception {
		assertEquals(Arrays.asList("javascript:onError({\"ErrorMSG\":\"Error on read magnetic\"});"),
				phone.run("swipe stripe-two-fields.properties", CARDS));
	}
}
