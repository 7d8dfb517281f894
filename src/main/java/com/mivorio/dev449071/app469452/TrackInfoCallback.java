package com.mivorio.dev449071.app469452;

/**
 * Gets a track's tags, on the main thread; info is null when they could not be read.
 */
interface TrackInfoCallback {
	/**
	 * A non-null info may still have null fields.
	 */
	void onTrackInfo(TrackInfo info);
}
