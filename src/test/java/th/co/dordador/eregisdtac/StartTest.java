/*
 * Starts the app and checks its WebView: the URL it loaded, the swipeClass JavaScript interface
 * that readCardData is called on, and zoom support with built-in controls.
 */
package th.co.dordador.eregisdtac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;
import standin.ShadowPageWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void opensTheWebAppWithZoomAndSwipeClass() {
		Phone phone = Phone.start();
		WebView page = ShadowPageWebView.page;
		assertEquals("https://test.webapp.example/app", shadowOf(page).getLastLoadedUrl());
		assertNotNull(shadowOf(page).getJavascriptInterface("swipeClass"));
		assertTrue(page.getSettings().supportZoom());
		assertTrue(page.getSettings().getBuiltInZoomControls());
		// Destroying the activity here lets the next Phone.start begin with a new one.
		phone.quit();
	}
}
