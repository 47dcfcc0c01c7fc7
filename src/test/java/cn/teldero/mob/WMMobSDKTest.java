package cn.teldero.mob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FileOutputStream;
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
	private static final String URL = "http://aw.adtrack.example/t?t=i&mp=1&p=3&c=7&mac=m&imei=i&udid=u";

	/** Keeps the WebView whose loadUrl ran, as Robolectric's WebView loads nothing. */
	@Implements(WebView.class)
	public static class LoadedWebView extends ShadowWebView {
		static WebView last;

		@Override
		@Implementation
		protected void loadUrl(String url) {
			super.loadUrl(url);
			last = (WebView) realView;
		}
	}

	private Activity act;

	@Before
	public void setUp() {
		act = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private WebView send() {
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
		shadowOf(view).getWebViewClient().onPageFinished(view, URL);
		assertEquals(URL, marker());
		assertNull(send());
	}

	@Test
	public void failedLoadWritesNoMarkerUntilALaterLoadFinishes() throws Exception {
		WebView view = send();
		WebViewClient client = shadowOf(view).getWebViewClient();
		client.onReceivedError(view, -2, "host lookup", URL);
		client.onPageFinished(view, URL);
		assertFalse(act.getFileStreamPath("wmmob_7_3.dat").exists());
		client.onPageFinished(view, URL);
		assertEquals(URL, marker());
	}

	@Test
	public void blankMarkerCountsAsUnsent() throws Exception {
		FileOutputStream out = act.openFileOutput("wmmob_7_3.dat", Context.MODE_PRIVATE);
		out.write(" \n\t".getBytes());
		out.close();
		assertEquals(URL, shadowOf(send()).getLastLoadedUrl());
	}

	@Test
	public void deviceKeyCutsVersionToMajorMinorAndChecksums() {
		WMMobSDK sdk = new WMMobSDK(act, "7", "3", "m", "i", "u");
		ShadowBuild.setModel("Nexus 5");
		ShadowBuild.setVersionRelease("4.4.2");
		assertEquals("nexus 5|4.4", sdk.getWMSingen());
		assertEquals(1794468440L, WMMobSDK.getCrc(sdk.getWMSingen()));
		ShadowBuild.setVersionRelease("4.4");
		assertEquals("nexus 5|4.4", sdk.getWMSingen());
		ShadowBuild.setVersionRelease("15");
		assertEquals("nexus 5|15", sdk.getWMSingen());
	}
}
