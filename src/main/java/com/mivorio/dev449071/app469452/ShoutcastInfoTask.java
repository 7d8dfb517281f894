package com.mivorio.dev449071.app469452;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (7.html) of the Shoutcast server a stream URL points at. On the main
 * thread the callback gets the information, or first the error (the stream URL and a code: -1
 * the page could not be fetched, -2 the server answered with an HTTP error, -3 the page is not a
 * status page) and then ShoutcastInfo.empty().
 */
class ShoutcastInfoTask extends BaseInfoTask<String, ShoutcastInfo> {

	interface Callback {
		void onInfo(ShoutcastInfo info);

		void onError(String url, int code);
	}

	private final Callback callback;
	/**
	 * Both fields are set in doInBackground and read in onPostExecute, which AsyncTask runs after
	 * it.
	 */
	private String url;
	private int errorCode;

	ShoutcastInfoTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		url = urls[0];
		try {
			URL stream = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
			// Shoutcast servers only show the status page to browsers
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				// Any answer but 200 is code -2, and the body is not read.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errorCode = -2;
					return null;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) > 0) {
					page.write(buffer, 0, count);
				}
				ShoutcastInfo info = ShoutcastInfo.parse(page.toString("UTF-8"));
				if (info == null) {
					errorCode = -3;
				}
				return info;
			} finally {
				// The connection is closed in finally, also after the early return for -2.
				connection.disconnect();
			}
		} catch (IOException e) {
			errorCode = -1;
			return null;
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		// onError always comes before onInfo, and onInfo never gets null.
		if (info == null) {
			callback.onError(url, errorCode);
			info = ShoutcastInfo.empty();
		}
		callback.onInfo(info);
	}
}
