package standin;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/** Stand-in for the browser engine under the page: Robolectric's WebView, keeping every URL it is given. */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
	static final List<String> urls = new ArrayList<>();
	public static WebView page;

	@RealObject
	WebView realWebView;

	@Implementation
	@Override
	protected void loadUrl(String url) {
		page = realWebView;
		urls.add(url);
		// Unlike WebView, no page gets fetched.
		super.loadUrl(url);
	}
}
