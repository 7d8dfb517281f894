package com.mivorio.dev449071.app469452;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its texts, its URI (an asset file name or a URL) and the kind of
 * source it plays from.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track comes from. The names are the values of the track-type arrays.
	 */
	public enum SourceType {
		ASSET,
		REMOTE_FILE,
		LIVE_STREAM,
		REMOTE_PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	/**
	 * Empty uri, title and description, ASSET; artist, album and year stay null.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", SourceType.ASSET);

	public String title;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public String description;
	public SourceType sourceType;

	public AudioItem(String uri, String title, String description, SourceType sourceType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.sourceType = sourceType;
	}

	/**
	 * The shared placeholder for "no track"; it is the same track as no real item.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return sourceType == SourceType.ASSET;
	}

	/**
	 * A URL: a remote file, a live stream or a remote playlist.
	 */
	public boolean isRemote() {
		return !isAsset();
	}

	/**
	 * Only a remote file can be downloaded into the cache.
	 */
	public boolean isCacheable() {
		return sourceType == SourceType.REMOTE_FILE;
	}

	/**
	 * A URL means something to the people a track is shared with; an asset's file name does not.
	 */
	public boolean shouldShareUri() {
		return isRemote();
	}

	/**
	 * Two items are the same track when they play the same URI from the same kind of source.
	 * Either may be null, which is the same track as nothing.
	 */
	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		// null never matches, even when both are null.
		if (a == null || b == null) {
			return false;
		}
		// The same object always matches. Different items with a null uri never do.
		return a == b || (a.sourceType == b.sourceType && a.uri != null && a.uri.equals(b.uri));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order must match createFromParcel: uri, title, description, type, then artist,
		// album, year.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// sourceType must not be null, since name() is called on it.
		out.writeString(sourceType.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, which this read order relies on.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), SourceType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
