package com.mivorio.dev449071.app469452;

/**
 * How remote tracks are played: streamed from their URL.
 */
enum PlaybackType {
	/**
	 * The only mode, so every remote track is streamed.
	 */
	STREAM
}
