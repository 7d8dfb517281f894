package com.mivorio.dev449071.app469452;

/**
 * How the audio cache behaves. The app has no settings screen for it: caching is on, and
 * downloads left queued are started again.
 */
final class CacheSettings {
	private CacheSettings() {
	}

	/**
	 * Always true, so code that checks it always caches.
	 */
	static boolean isCachingEnabled() {
		return true;
	}

	static boolean isAutoDownloadEnabled() {
		return true;
	}
}
