/*
 * Reads card chips end to end. Each test starts the app with Phone.start, plugs the reader in and
 * discards the plug status. It then inserts a card file from stubs/cards and calls readCardData on
 * the page's swipeClass interface. The Reader answers the app's commands from chip memory laid out
 * by the card file. The tests check the URLs the WebView received: onSuccess with the card JSON,
 * onError, or a status.
 */
package th.co.dordador.eregisdtac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;


import java.io.File;
import java.nio.file.Files;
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
public class ChipReadTest {
	static final File CARDS = new File("stubs/cards");
	Phone phone;

	@Before
	public void start() throws Exception {
		phone = Phone.start();
		phone.run("plug", CARDS);
		// Draining here leaves each test's lists holding only what its own steps produced.
		phone.drain();
	}

	@After
	public void quit() {
		phone.quit();
	}

	static JSONObject onSuccess(String url) throws Exception {
		assertTrue(url, url.startsWith("javascript:onSuccess("));
		// Cuts the prefix and the last two characters, ");", leaving the JSON argument.
		return new JSONObject(url.substring("javascript:onSuccess(".length(), url.length() - 2));
	}

	/**
	 * Any URLs from the insert line are returned by that run and dropped, so the list holds only
	 * what the read produced.
	 */
	List<String> read(String card, int withPhoto) throws Exception {
		phone.run("insert " + card, CARDS);
		return phone.run("read " + withPhoto, CARDS);
	}

	@Test
	public void readsTheTextOfGeneration3And2Cards() throws Exception {
		List<String> got = read("gen3.properties", 0);
		assertEquals(1, got.size());
		JSONObject card = onSuccess(got.get(0));
		assertEquals("1101700203451", card.getString("NationalID"));
		assertEquals("นาย#สมชาย##ใจดี", card.getString("Name").trim());
		assertEquals("Mr.#Somchai##Jaidee", card.getString("NameEn").trim());
		assertEquals("25300115", card.getString("BirthDate"));
		assertEquals("25600301", card.getString("IssueDate"));
		assertEquals("25690114", card.getString("ExpiredDate"));
		assertEquals("99/1;หมู่ที่4;;;ตำบลบางพลัด;อำเภอบางพลัด;จังหวัดกรุงเทพมหานคร", card.getString("Address"));
		// Without the photo flag the JSON has no Picture key at all.
		assertFalse(card.has("Picture"));

		phone.run("eject", CARDS);
		card = onSuccess(read("gen2.properties", 0).get(0));
		assertEquals("3100600211234", card.getString("NationalID"));
		assertEquals("25620619", card.getString("ExpiredDate"));
		assertEquals(";12;หมู่ที่7;;;ตำบลในเมือง;อำเภอเมืองขอนแก่น;จังหวัดขอนแก่น", card.getString("Address"));
	}

	@Test
	public void readsThePhotoInChunksAfterTheText() throws Exception {
		List<String> got = read("gen3.properties", 1);
		// With the photo flag, the text arrives first without a picture, and a second onSuccess
		// follows with it.
		assertEquals(2, got.size());
		assertFalse(onSuccess(got.get(0)).has("Picture"));
		JSONObject card = onSuccess(got.get(1));
		assertEquals("1101700203451", card.getString("NationalID"));
		// The Base64 picture must decode to exactly the bytes of photo.jpg that the card file
		// points to.
		assertArrayEquals(Files.readAllBytes(new File(CARDS, "photo.jpg").toPath()),
				Base64.decode(card.getString("Picture"), Base64.DEFAULT));
	}

	@Test
	public void chipErrors() throws Exception {
		// a mute chip: power-on retried until the error loop gives up
		assertEquals(Arrays.asList("javascript:onError({\"ErrorMSG\":\"Error on read app\"});"), read("mute.properties", 0));
		// received records every frame the app sent, so this count pins how many times the app
		// tries before it reports the error.
		assertEquals(12, phone.reader.received.size());
		// an unsupported generation: nothing is read after the generation
		phone.run("eject", CARDS);
		phone.run("insert gen4.properties", CARDS);
		// Clearing here leaves only the frames sent for the read below.
		phone.reader.received.clear();
		assertEquals(Arrays.asList(), phone.run("read 0", CARDS));
		assertEquals(5, phone.reader.received.size()); // power-on, select, get response, read generation, get response
		// an empty slot
		phone.run("eject", CARDS);
		// With no card in the slot, the read yields a status and not an error.
		assertEquals(Arrays.asList("javascript:showStatus({\"Status\":\"IC Card Not Found\"});"), phone.run("read 0", CARDS));
	}
}
