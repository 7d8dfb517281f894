package com.mivorio.dev449071.app469452;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The tracks a screen plays, in order, with the current track and the repeat and shuffle modes.
 * An id such as "Audio63797/playlist_0" names the playlist; the part before the slash is the
 * assets folder its sound files are in.
 */
public class Playlist {

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum PlaylistSource {
		MANUAL
	}

	/**
	 * Why the playlist moves on: the user asked for it, or the current track played to its end.
	 */
	public enum AdvanceReason {
		MANUAL,
		COMPLETED
	}

	/**
	 * isSameAs compares this id; assetFolder is taken from it once in the constructor, so changing
	 * id later does not update assetFolder.
	 */
	public String id;
	public String title;
	public String artist;
	public String imageUrl;
	public String album;
	public String genre;
	public String description;
	public String assetFolder;
	public String managerClass;
	public PlaylistSource source;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public int playerType;
	private final List<AudioItem> items;
	/**
	 * -1 means no current track; setCurrentIndex keeps the value in range or sets -1.
	 */
	private int currentIndex = -1;

	private Playlist(String id, List<AudioItem> items) {
		this.id = id;
		this.items = items;
		// assetFolder is the part before the last slash: "Audio63797/playlist_0" gives
		// "Audio63797". A null id, an id with no slash, or a slash only at the start gives "".
		int slash = id != null ? id.lastIndexOf('/') : -1;
		assetFolder = slash > 0 ? id.substring(0, slash) : "";
	}

	/**
	 * A playlist is expandable when one of its entries is a remote playlist, whose own entries
	 * become the tracks.
	 */
	static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		String[] types = context.getResources().getStringArray(trackTypesResId);
		String[] files = context.getResources().getStringArray(trackFilesResId);
		// Stops at the shorter array. valueOf throws IllegalArgumentException for a type that is
		// not a SourceType name.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.SourceType.valueOf(types[i]) == AudioItem.SourceType.REMOTE_PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Playlists are shared by the screens and the audio service without locks, so they are only
	 * compared and handed over on the main thread.
	 */
	static void checkState() {
		// Compared by looper, so any background thread fails here, including one that has its own
		// looper.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("Playlists are handed over on the main thread only");
		}
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * Returns null for an index outside the list.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * -1 when no track is current.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * An index outside the list leaves no track current.
	 */
	public void setCurrentIndex(int index) {
		// On a 3-track list, 3 or -2 gives -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/**
	 * The same playlist: the same id, though perhaps another copy with other tracks.
	 */
	public boolean isSameAs(Playlist other) {
		// A null id matches nothing, not even another playlist with a null id.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * This very object.
	 */
	public boolean isIdenticalTo(Object other) {
		return this == other;
	}

	/**
	 * The index of this very item, or -1.
	 */
	public int indexOfItem(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Compares references, so an equal copy of the item is not found.
			if (items.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// The first match wins; an item with a null uri never matches.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track and tells whether there is one. A track that played to its end is
	 * played again under ONE_TRACK; past the last track the list starts over under ALL_TRACKS and
	 * otherwise ends (a manual step then stays on the last track).
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// Repeating one track applies only to completion: the index stays, while a manual next
		// still moves on.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		// With no current track (-1) this moves to the first track.
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
			return true;
		}
		// currentIndex is left as it was, for example on the last track.
		return false;
	}

	/**
	 * Moves to the previous track and tells whether there is one; before the first track comes the
	 * last one under ALL_TRACKS.
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		// From 0 or -1 this falls through: under ALL_TRACKS a 4-track list goes to index 3;
		// otherwise nothing changes.
		if (currentIndex > 0) {
			currentIndex--;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = items.size() - 1;
			return true;
		}
		return false;
	}

	/**
	 * Builds a fixed playlist from a screen's four parallel arrays: file, title, description and
	 * track type (an AudioItem.SourceType name) of each track.
	 */
	public static class Builder {
		public String id;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String managerClass;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		public Builder(Context context) {
		}

		public Builder loadTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] types = res.getStringArray(trackTypesResId);
			// titles, descriptions and types must be at least as long as files, or this throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.SourceType.valueOf(types[i])));
			}
			return this;
		}

		public Playlist build() {
			// The builder's own list is handed over, so tracks loaded after build() also appear in
			// the built playlist.
			Playlist playlist = new Playlist(id, items);
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.managerClass = managerClass;
			return playlist;
		}
	}

	/**
	 * Builds a playlist from the four arrays, reading each remote playlist entry (an M3U file)
	 * from its URL: its entries become remote-file tracks. It runs on a worker thread; cancel()
	 * may come from another one. After a failed read build() returns null.
	 */
	public static class PlaylistExpander {
		public String artist;
		public String imageUrl;
		public String album;
		public String genre;
		public String description;
		public PlaylistSource source;
		private final String id;
		private final String title;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = PlaylistLoader.LoaderState.RUNNING;
			try {
				// Cancel is checked before each entry; a remote read that has started runs to its
				// end first.
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					AudioItem.SourceType type = AudioItem.SourceType.valueOf(trackTypes[i]);
					if (type == AudioItem.SourceType.REMOTE_PLAYLIST) {
						readRemotePlaylist(files[i], descriptions[i]);
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
				// A cancelled run stays CANCELLED, so build() returns null.
				if (!isCancelled()) {
					state = PlaylistLoader.LoaderState.DONE;
				}
			} catch (IOException e) {
				e.printStackTrace();
				state = PlaylistLoader.LoaderState.FAILED;
			}
			return this;
		}

		/**
		 * Adds the entries of the M3U file at url; an "#EXTINF:seconds,title" line names the entry
		 * after it, and relative entries are taken from the file's own folder.
		 */
		private void readRemotePlaylist(String url, String description) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				// Any status but 200 fails, even another 2xx.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String entryTitle = null;
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					// The title is the text after the first comma: "#EXTINF:123,Song A" gives
					// "Song A".
					if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
						entryTitle = line.substring(line.indexOf(',') + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// A relative line resolves against the list's own folder, and an absolute
						// URL stays as it is. A line that is no URL throws MalformedURLException,
						// which fails the whole expansion.
						String entryUri = new URL(new URL(url), line).toString();
						if (entryTitle == null) {
							// Without an #EXTINF title, the entry is named after its last path
							// segment, such as "track1.mp3".
							entryTitle = entryUri.substring(entryUri.lastIndexOf('/') + 1);
						}
						items.add(new AudioItem(entryUri, entryTitle, description, AudioItem.SourceType.REMOTE_FILE));
						// Reset, so an #EXTINF title names only the one entry after it.
						entryTitle = null;
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		public Playlist build() {
			// PENDING, RUNNING, FAILED and CANCELLED all give null.
			if (state != PlaylistLoader.LoaderState.DONE) {
				return null;
			}
			Playlist playlist = new Playlist(id, items);
			playlist.title = title;
			playlist.artist = artist;
			playlist.imageUrl = imageUrl;
			playlist.album = album;
			playlist.genre = genre;
			playlist.description = description;
			playlist.source = source;
			return playlist;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}
	}

	/**
	 * Saves a playlist as JSON in the app's files folder, with the time it was saved, and loads
	 * it back.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was saved, in epoch milliseconds. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		/**
		 * Reads the file; a missing one throws FileNotFoundException.
		 */
		public void load(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			StringBuilder text = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(context.getFilesDir(), filename)), "UTF-8"));
			try {
				String line;
				// Line breaks are dropped while joining, which valid JSON tolerates; a cancel
				// stops the reading early.
				while ((line = reader.readLine()) != null && !isCancelled()) {
					text.append(line);
				}
			} finally {
				reader.close();
			}
			// A cancelled load leaves json unset and throws nothing, so createPlaylist must not
			// follow it.
			if (isCancelled()) {
				return;
			}
			try {
				json = new JSONObject(text.toString());
				// A file without a numeric timestamp counts as not a playlist file.
				timestamp = json.getLong("timestamp");
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Not a playlist file: " + filename, e);
			}
		}

		/**
		 * The playlist of the file load() read.
		 */
		public Playlist createPlaylist(Context context) throws IOException {
			// Needs a load() that ended DONE; before that json is null.
			try {
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					// A key absent from the file reads back as null through the null fallback.
					AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
							track.optString("description", null), AudioItem.SourceType.valueOf(track.getString("sourceType")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					items.add(item);
				}
				Playlist loaded = new Playlist(json.optString("id", null), items);
				loaded.title = json.optString("title", null);
				loaded.artist = json.optString("artist", null);
				loaded.imageUrl = json.optString("imageUrl", null);
				loaded.album = json.optString("album", null);
				loaded.genre = json.optString("genre", null);
				loaded.description = json.optString("description", null);
				loaded.managerClass = json.optString("managerClass", null);
				// A null source is not written on save, so a missing key means null.
				loaded.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.playerType = json.getInt("playerType");
				// A saved index that is out of range for the saved tracks leaves no track current.
				loaded.setCurrentIndex(json.getInt("currentIndex"));
				return loaded;
			} catch (JSONException e) {
				throw new IOException("Not a playlist file", e);
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try {
				JSONObject out = new JSONObject();
				// Written first, and load() reads it back as the file's time.
				out.put("timestamp", System.currentTimeMillis());
				out.put("id", playlist.id);
				// Android's JSONObject.put with a null value removes the key, so null fields are
				// simply absent from the file.
				out.put("title", playlist.title);
				out.put("artist", playlist.artist);
				out.put("imageUrl", playlist.imageUrl);
				out.put("album", playlist.album);
				out.put("genre", playlist.genre);
				out.put("description", playlist.description);
				out.put("managerClass", playlist.managerClass);
				out.put("source", playlist.source != null ? playlist.source.name() : null);
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("playerType", playlist.playerType);
				// The raw index is saved, -1 included.
				out.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("sourceType", item.sourceType.name());
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					tracks.put(track);
				}
				out.put("tracks", tracks);
				OutputStream stream = new FileOutputStream(new File(context.getFilesDir(), filename));
				try {
					stream.write(out.toString().getBytes("UTF-8"));
				} finally {
					stream.close();
				}
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Cannot write playlist " + playlist.id, e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}
	}
}
