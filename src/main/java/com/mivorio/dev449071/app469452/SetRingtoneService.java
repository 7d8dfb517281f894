/*
 * Handles each intent on IntentService's worker thread. onHandleIntent reads the item, assets
 * folder and ringtone type, picks the label and shared folder for that type, and writes the sound
 * into MediaStore: on Android 10 and up through an inserted row, below that through a file path.
 * It then makes the new entry the default, sends a local broadcast and shows a toast. copy streams
 * the bytes, and showToast moves each toast onto the main thread.
 */
package com.mivorio.dev449071.app469452;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the device's ringtone, notification sound or alarm (RingtoneManager types 1, 2
 * and 4): copies its sound, from the assets folder it is given or from its URL, into the shared
 * storage folder for that type, registered with MediaStore, and sets it as the default.
 * Then it broadcasts RINGTONE_SET, or ERROR, and tells the user.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * All extras and broadcast actions share this prefix, so senders and receivers must use these
	 * constants rather than bare names.
	 */
	private static final String PREFIX = "com.mivorio.dev449071.app469452.SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing extra counts as a ringtone, and so does any value but 2 or 4, through the
		// switch default.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String typeName;
		String directory;
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				directory = Environment.DIRECTORY_ALARMS;
				break;
			default:
				typeName = getString(R.string.ringtone);
				directory = Environment.DIRECTORY_RINGTONES;
				break;
		}
		try {
			String fileName = Uri.parse(item.uri).getLastPathSegment();
			ContentResolver resolver = getContentResolver();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
			// One of the three flags is true for types 1, 2 and 4; for any other type all three
			// are false, though the file still goes into the ringtone folder.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			Uri soundUri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// From Android 10 on, the shared folders are written through MediaStore
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// The row is inserted first so MediaStore hands back a URI to write into; if the
				// copy fails, the row is deleted so no empty entry stays behind.
				soundUri = resolver.insert(table, values);
				if (soundUri == null) {
					throw new IOException("MediaStore did not take " + fileName);
				}
				try {
					copy(item, folder, resolver.openOutputStream(soundUri));
				} catch (IOException e) {
					resolver.delete(soundUri, null, null);
					throw e;
				}
			} else {
				// Below Android 10 the file is written straight into the public folder, which is
				// created when it is missing.
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				if (!dir.isDirectory() && !dir.mkdirs()) {
					throw new IOException("Cannot create " + dir);
				}
				File file = new File(dir, fileName);
				// FileOutputStream truncates, so writing the same name again replaces the earlier
				// file's bytes.
				copy(item, folder, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				// A copy set earlier is registered anew
				resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
				// Inserting after the delete leaves one row for this path, and its new URI is the
				// one made the default.
				soundUri = resolver.insert(table, values);
				if (soundUri == null) {
					throw new IOException("MediaStore did not take " + file);
				}
			}
			// Either branch reaches here only with a non-null URI; writing the default needs the
			// app to be allowed to change system settings.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
			showToast(getString(R.string.sound_set, typeName, item.title));
		} catch (IOException e) {
			e.printStackTrace();
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_ERROR));
			showToast(getString(R.string.error_setting_sound, typeName));
		}
	}

	/**
	 * Closes out in every case, so neither caller closes the stream itself.
	 */
	private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
		try {
			InputStream in;
			// Assets open under the given folder, or at the asset root when the folder is null or
			// empty; folder "Audio63797" and uri "chime.ogg" open "Audio63797/chime.ogg". Other
			// items are read from their URL.
			if (item.isAsset()) {
				in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
			} else {
				in = new URL(item.uri).openStream();
			}
			try {
				byte[] buffer = new byte[8192];
				int count;
				// read returns -1 at the end of the stream, and each write takes only the count
				// bytes just read from the 8 KB buffer.
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
		} finally {
			// The outer finally closes the output even when opening the input throws.
			out.close();
		}
	}

	/**
	 * Chosen by extension alone, ignoring case: "Ring.MP3" gives audio/mpeg, ".wav" gives
	 * audio/x-wav, and anything else, even no extension, gives audio/ogg.
	 */
	private static String getMimeType(String fileName) {
		String name = fileName.toLowerCase();
		if (name.endsWith(".mp3")) {
			return "audio/mpeg";
		}
		if (name.endsWith(".wav")) {
			return "audio/x-wav";
		}
		return "audio/ogg";
	}

	private void showToast(final String text) {
		// onHandleIntent runs off the main thread, so the toast is posted to the main looper; the
		// application context outlives this service, which stops once its intents are handled.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}
}
