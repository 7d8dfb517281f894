/*
 * Holds the artist, album and year tags read from a retriever whose data source is already set.
 */
package com.mivorio.dev449071.app469452;

import android.media.MediaMetadataRetriever;

/**
 * The tags a sound file carries.
 */
class TrackInfo {
	String artist;
	String album;
	String year;

	/**
	 * A field stays null when the file lacks that tag.
	 */
	static TrackInfo from(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}
}
