/*
 * Robolectric tests of WMMobSDK.sendPoint and its device key. A shadow WebView records the view
 * that received loadUrl, so tests can drive its client callbacks by hand and check the loaded URL,
 * the marker file, view destruction and repeat suppression.
 */
package cn.teldero.mob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WMMobSDKTest.LoadedWebView.class)
public class WMMobSDKTest {
	/**
	 * URL expected from the constructor arguments used below; after a successful report the marker
	 * file holds exactly this text.
	 */
	private static final String URL = "http://aw.adtrack.example/t?t=i&mp=1&p=3&c=7&mac=m&imei=i&udid=u";

	/** Keeps the WebView whose loadUrl ran, as Robolectric's WebView loads nothing. */
	@Implements(WebView.class)
	public static class LoadedWebView extends ShadowWebView {
		/**
		 * Static so a test can read it after sendPoint returns.
		 */
		static WebView last;

		@Override
		@Implementation
		protected void loadUrl(String url) {
			// Keeps the shadow's own recording, so getLastLoadedUrl still works.
			super.loadUrl(url);
			last = (WebView) realView;
		}
	}

	/** Storage that is full: every write fails, and closing the file is recorded. */
	public static class FullStorageActivity extends Activity {
		/**
		 * Set by the stream's close override and checked by failedMarkerWriteStillClosesTheFile.
		 */
		boolean closed;

		@Override
		public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
			return new FileOutputStream(getFileStreamPath(name)) {
				@Override
				public void write(byte[] b) throws IOException {
					throw new IOException("No space left on device");
				}

				@Override
				public void close() throws IOException {
					closed = true;
					super.close();
				}
			};
		}
	}

	private Activity act;

	@Before
	public void setUp() {
		act = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private WebView send() {
		// Cleared first so a null result means sendPoint loaded nothing.
		LoadedWebView.last = null;
		new WMMobSDK(act, "7", "3", "m", "i", "u").sendPoint();
		return LoadedWebView.last;
	}

	private String marker() throws Exception {
		return new String(Files.readAllBytes(act.getFileStreamPath("wmmob_7_3.dat").toPath()));
	}

	@Test
	public void sendPointReportsOnce() throws Exception {
		WebView view = send();
		assertEquals(URL, shadowOf(view).getLastLoadedUrl());
		assertEquals(WebSettings.LOAD_NO_CACHE, view.getSettings().getCacheMode());
		// The marker should appear only once the page finishes.
		shadowOf(view).getWebViewClient().onPageFinished(view, URL);
		assertEquals(URL, marker());
		assertTrue(shadowOf(view).wasDestroyCalled());
		// With the marker present, a second sendPoint must not load any WebView.
		assertNull(send());
	}

	@Test
	public void failedLoadWritesNoMarkerUntilALaterLoadFinishes() throws Exception {
		WebView view = send();
		WebViewClient client = shadowOf(view).getWebViewClient();
		// An error before finishing makes that finish leave no marker, though the view is still
		// destroyed.
		client.onReceivedError(view, -2, "host lookup", URL);
		client.onPageFinished(view, URL);
		assertFalse(act.getFileStreamPath("wmmob_7_3.dat").exists());
		assertTrue(shadowOf(view).wasDestroyCalled());
		// A later finish with no new error does write the marker.
		client.onPageFinished(view, URL);
		assertEquals(URL, marker());
	}

	@Test
	public void failedMarkerWriteStillClosesTheFile() {
		FullStorageActivity full = Robolectric.buildActivity(FullStorageActivity.class).setup().get();
		new WMMobSDK(full, "7", "3", "m", "i", "u").sendPoint();
		WebView view = LoadedWebView.last;
		// The marker write throws inside the SDK; the test passes only if no exception escapes and
		// the stream is still closed.
		shadowOf(view).getWebViewClient().onPageFinished(view, URL);
		assertTrue(full.closed);
	}

	@Test
	public void blankMarkerCountsAsUnsent() throws Exception {
		// Whitespace-only content counts as no marker, so the URL loads again.
		FileOutputStream out = act.openFileOutput("wmmob_7_3.dat", Context.MODE_PRIVATE);
		out.write(" \n\t".getBytes());
		out.close();
		assertEquals(URL, shadowOf(send()).getLastLoadedUrl());
	}

	@Test
	public void deviceKeyCutsVersionToMajorMinorAndChecksums() {
		WMMobSDK sdk = new WMMobSDK(act, "7", "3", "m", "i", "u");
		// Build values are set after construction, so getWMSingen reads them on each call.
		ShadowBuild.setModel("Nexus 5");
		ShadowBuild.setVersionRelease("4.4.2");
		// The model is lowercased and joined to the version by a bar; 4.4.2 is cut to 4.4.
		assertEquals("nexus 5|4.4", sdk.getWMSingen());
		assertEquals(1794468440L, WMMobSDK.getCrc(sdk.getWMSingen()));
		ShadowBuild.setVersionRelease("4.4");
		assertEquals("nexus 5|4.4", sdk.getWMSingen());
		ShadowBuild.setVersionRelease("15");
		// A version with no dot is kept whole.
		assertEquals("nexus 5|15", sdk.getWMSingen());
	}
}
