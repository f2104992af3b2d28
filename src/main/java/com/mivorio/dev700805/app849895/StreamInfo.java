/*
 * An immutable value whose fields are set once in the constructor. Because empty() always returns
 * the one EMPTY instance, it is recognised with ==. A newly built StreamInfo with all zeros and ""
 * is not empty() by that test.
 */
package com.mivorio.dev700805.app849895;

/**
 * A live stream's status as its server reports it: whether it is online, its listener counts,
 * its bitrate and the name of the song playing. empty() is the shared "nothing known" value,
 * which the screens tell apart by reference.
 */
public class StreamInfo {
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	/** Non-zero while the stream is on the air. */
	public final int online;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String name;

	public StreamInfo(int online, int currentListeners, int uniqueListeners, int peakListeners,
			int maxListeners, int bitrate, String name) {
		this.online = online;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		// A null name becomes "", so getName never returns null.
		this.name = name == null ? "" : name;
	}

	public static StreamInfo empty() {
		return EMPTY;
	}

	/** The song playing, or "" when the server names none. */
	public String getName() {
		return name;
	}
}
