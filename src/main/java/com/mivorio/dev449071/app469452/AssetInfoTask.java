/*
 * Reads a sound's tags from an asset: doInBackground builds a TrackInfo from its byte range, and
 * onPostExecute passes it to the callback, or null when reading threw.
 */
package com.mivorio.dev449071.app469452;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a sound in the app's assets.
 */
class AssetInfoTask extends BaseInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length pick the sound out of the packed asset file; only the first
			// descriptor is used.
			retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
			return TrackInfo.from(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
				fds[0].close();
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
