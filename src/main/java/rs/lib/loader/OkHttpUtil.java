/*
 * Opens a blocking HTTP GET stream for a Uri through the client shared with URLLoader. It returns
 * null instead of throwing when the URL is malformed, network access is locked, the call fails, or
 * the status is not a success.
 */
package rs.lib.loader;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rs.lib.Log2;

public class OkHttpUtil {

	public static InputStream openStream(Uri uri) {

		logDebug("fromOKHttp: uri=%s", uri);

		try {
			OkHttpClient client = URLLoader.getClient();
			URL url = new URL(uri.toString());
			Request request = new Request.Builder().url(url).build();

			// The lock is checked after the URL is parsed, so a malformed URI is still logged
			// while access is locked.
			if (NetworkLock.isInternetAccessLocked()) {
				return null;
			}

			Response response = client.newCall(request).execute();

			if (response == null) {
				logDebug("fromOKHttp: response null");
				return null;
			}

			if (!response.isSuccessful()) {
				logDebug("fromOKHttp: response code=%d, success=%b", response.code(), response.isSuccessful());
				return null;
			}

			// The caller owns this stream and must close it to release the OkHttp response.
			return response.body().byteStream();

		} catch (MalformedURLException e) {
			Log2.logException(e);

		} catch (IOException e) {
			Log2.logException(e);
		}

		return null;
	}

	private static void logDebug(String format, Object... args) {
		Log2.log(String.format("OkHttpUtil: " + format, args));
	}

}
