package com.mivorio.dev449071.app469452;

/**
 * What a Shoutcast server's status page (7.html) tells about its stream: the body holds
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
class ShoutcastInfo {
	/**
	 * One shared instance is handed out by empty(), so callers must not change its fields.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	/** 1 while the stream is on the air, 0 when it is not. */
	int status;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	/**
	 * Never null: it is "" until a page is parsed.
	 */
	private String songTitle = "";

	/**
	 * The one instance that stands for "no information".
	 */
	static ShoutcastInfo empty() {
		return EMPTY;
	}

	/**
	 * Reads a status page; null when it is not one.
	 */
	static ShoutcastInfo parse(String html) {
		// The tags are found case-insensitively, but the fields are cut from the original text, so
		// the title keeps its case.
		String lower = html.toLowerCase();
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		if (start < 0 || end < start) {
			return null;
		}
		// The limit of 7 leaves commas inside the title: "0,1,5,100,3,128,Song, Part 2" gives the
		// title "Song, Part 2".
		String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			ShoutcastInfo info = new ShoutcastInfo();
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			info.songTitle = fields[6].trim();
			return info;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	String getSongTitle() {
		return songTitle;
	}
}
