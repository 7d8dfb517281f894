/*
 * Reads the artist, album and year tags from the sound at the first URL given and passes them, or
 * null, to the callback.
 */
package com.mivorio.dev449071.app469452;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a sound file at a URL.
 */
class RemoteInfoTask extends BaseInfoTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	RemoteInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A source the retriever rejects raises a RuntimeException, which becomes null; the
			// finally releases the retriever either way.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return TrackInfo.from(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
