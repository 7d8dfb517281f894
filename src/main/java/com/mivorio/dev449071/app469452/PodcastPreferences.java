package com.mivorio.dev449071.app469452;

import android.content.Context;

/**
 * The user's playback choices. The app offers no other playback type than streaming.
 */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * context is not read; every caller gets STREAM.
	 */
	static PlaybackType getPlaybackType(Context context) {
		return PlaybackType.STREAM;
	}
}
