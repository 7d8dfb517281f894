/*
 * An AudioService with player type 1 whose play, pause, stop, next and previous getters return
 * soundboard action strings built on AudioService's PREFIX.
 */
package com.mivorio.dev449071.app469452;

/**
 * The soundboards' player: an AudioService of player type 1 with its own action names, bound with
 * the START action.
 */
public class SoundboardService extends AudioService {
	/**
	 * ACTION_START has no getter here; only the five actions below are returned by the overrides.
	 */
	public static final String ACTION_START = PREFIX + "soundboard.action.START";
	public static final String ACTION_PLAY = PREFIX + "soundboard.action.PLAY";
	public static final String ACTION_PAUSE = PREFIX + "soundboard.action.PAUSE";
	public static final String ACTION_STOP = PREFIX + "soundboard.action.STOP";
	public static final String ACTION_NEXT = PREFIX + "soundboard.action.NEXT";
	public static final String ACTION_PREVIOUS = PREFIX + "soundboard.action.PREVIOUS";

	/**
	 * The type is set in the constructor, before any lifecycle callback of the service runs.
	 */
	public SoundboardService() {
		playerType = 1;
	}

	@Override
	public String getPlayAction() {
		return ACTION_PLAY;
	}

	@Override
	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	@Override
	public String getStopAction() {
		return ACTION_STOP;
	}

	@Override
	public String getNextAction() {
		return ACTION_NEXT;
	}

	@Override
	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}
}
