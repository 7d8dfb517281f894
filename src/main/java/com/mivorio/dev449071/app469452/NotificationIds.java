package com.mivorio.dev449071.app469452;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ on every call, for notifications and for PendingIntent request
 * codes, so that two PendingIntents never collapse into one.
 */
final class NotificationIds {
	/**
	 * Starts at 1; getAndIncrement is atomic, so concurrent callers never get the same id until
	 * the int wraps.
	 */
	private static final AtomicInteger next = new AtomicInteger(1);

	private NotificationIds() {
	}

	static int nextId() {
		return next.getAndIncrement();
	}
}
