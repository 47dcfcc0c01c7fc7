/*
 * Sends a one-time tracking request for a client and point pair, and records that it was sent. The
 * constructor builds a private file name from the two ids. sendPoint checks that file through
 * isPost and stops if it holds non-blank text; otherwise it loads the formatted URL in a new
 * WebView. When that page finishes without a reported error, the URL is written to the file, so
 * later calls with the same ids skip the request. The Activity supplies both the file access and
 * the WebView context.
 */
package cn.teldero.mob;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.teldero.io.JFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class WMMobSDK {
	private String client_id;
	private String point_id;
	private String mac;
	private String imei;
	private String udid;

	/**
	 * The placeholders are filled in the order point id, client id, mac, imei, udid, and each
	 * value is inserted as given, without URL encoding.
	 */
	private static final String POINTURL = "http://aw.adtrack.example/t?t=i&mp=1&p=%s&c=%s&mac=%s&imei=%s&udid=%s";
	private static final String LOGTAG = "WMMOB";
	private static final String FILEFORMAT = "wmmob_%s_%s.dat";

	private String filepath;
	private Activity act;

	private static void d(String msg) {
		Log.d(LOGTAG, msg);
	}

	private static void d(String msg, Object... args) {
		d(String.format(msg, args));
	}

	/**
	 * Computes a CRC32 over the string's bytes in the platform default charset; the unsigned
	 * 32-bit result is held in a long.
	 */
	protected static long getCrc(String key) {
		Checksum checksum = new CRC32();
		byte bytes[] = key.getBytes();
		checksum.update(bytes, 0, bytes.length);
		return checksum.getValue();
	}

	/**
	 * Keeps only major.minor when the release has three or more parts. For example, model "Nexus
	 * 5" with release "4.4.2" gives "nexus 5|4.4", while a release of "5.0" is kept whole.
	 */
	protected String getWMSingen() {
		String model = Build.MODEL;
		String ver = Build.VERSION.RELEASE;
		String[] parts = ver.split("\\.");
		String newver;
		if (parts.length > 2) {
			newver = String.format("%s.%s", parts[0], parts[1]);
		} else {
			newver = ver;
		}
		String key = String.format("%s|%s", model, newver);
		return key.toLowerCase(Locale.getDefault());
	}

	/**
	 * 
	 * @param client_id
	 *            客户id
	 * @param point_id
	 *            营销点id
	 * @param mac
	 *            mac地址
	 * @param imei
	 *            imei
	 * @param udid
	 *            udid
	 */
	public WMMobSDK(Activity act, String client_id, String point_id, String mac,
			String imei, String udid) {
		this.act = act;
		this.client_id = client_id;
		this.point_id = point_id;
		this.mac = mac;
		this.imei = imei;
		this.udid = udid;
		// Each client and point pair gets its own marker file; for example, ids "7" and "12" give
		// "wmmob_7_12.dat".
		this.filepath = String.format(FILEFORMAT, client_id, point_id);
	}

	/**
	 * A missing file or a read failure is logged and counts as not yet sent.
	 */
	private boolean isPost() {
		try {
			FileInputStream in = act.openFileInput(filepath);
			JFile file = new JFile(in);
			String con = file.readAllText().trim();
			if (!"".equals(con)) {
				in.close();
				file.close();
				return true;
			}
			in.close();
			file.close();

		} catch (FileNotFoundException e) {
			d(e.toString());
		} catch (IOException e) {
			d(e.toString());
		}
		return false;
	}

	/**
	 * MODE_PRIVATE replaces any earlier content, and failures are only logged.
	 */
	private boolean writeText(String text) {
		try (FileOutputStream out = act.openFileOutput(filepath,
				Context.MODE_PRIVATE)) {
			out.write(text.getBytes());
		} catch (FileNotFoundException e) {
			d(e.toString());
		} catch (IOException e) {
			d(e.toString());
		}
		return false;
	}

	/**
	 * 发送营销点请求
	 */
	public void sendPoint() {
		if (isPost()) {
			d("已发送请求无需发送");
			return;
		}
		String url = String.format(Locale.getDefault(), POINTURL, point_id,
				client_id, mac, imei, udid);
		d("请求地址:%s", url);
		WebView wv = new WebView(act);
		wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		wv.setWebViewClient(new WebViewClient() {
			private boolean iserr = false;

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				iserr = true;
				d("failingUrl:[%s]description:[%s]errorCode[%d] ", failingUrl,
						description, errorCode);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// onPageFinished also fires after a failed load. The flag keeps the marker from
				// being written then, and is reset. The view is destroyed once a page finishes,
				// so it does not keep holding the activity.
				if (!iserr) {
					d("营销点[%s]发送成功", url);
					writeText(url);
				} else {
					iserr = false;
				}
				view.destroy();
			}
		});
		// Loading is asynchronous, so sendPoint returns before either callback runs.
		wv.loadUrl(url);
	}
}
