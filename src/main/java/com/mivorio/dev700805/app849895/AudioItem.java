/*
 * A playlist entry that passes between components as a Parcelable. Identity is the url alone:
 * matches and sameTrack compare only URLs, so two items with different titles but the same URL
 * count as one track. Every track that isn't ASSET counts as streamable and as having metadata.
 */
package com.mivorio.dev700805.app849895;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is a path under the playlist's assets folder for an asset, and
 * an http(s) URL otherwise.
 */
public class AudioItem implements Parcelable {
	private static final AudioItem EMPTY = new AudioItem(null, null, null, PlayerType.ASSET);

	public String url;
	public String title;
	public String description;
	/**
	 * artist, album and year are not set by the constructor and start as null; they still go
	 * through the parcel.
	 */
	public String artist;
	public String album;
	public String year;
	public PlayerType playerType;

	public AudioItem(String url, String title, String description, PlayerType playerType) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.playerType = playerType;
	}

	/** The shared "no item" value. It matches no track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return playerType == PlayerType.ASSET;
	}

	/** A track from a URL, which can be streamed and, unless live, downloaded. */
	public boolean isStreamable() {
		return !isAsset();
	}

	/** A track from a URL has its URL to tell about it, as when it is shared. */
	public boolean hasMetadata() {
		return isStreamable();
	}

	public boolean matches(AudioItem other) {
		// An item with no URL matches nothing, not even itself.
		return other != null && url != null && url.equals(other.url);
	}

	public static boolean sameTrack(AudioItem first, AudioItem second) {
		// Unlike matches, this also accepts a null first item, which gives false.
		return first != null && first.matches(second);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// A Parcel has no field names, so this write order must equal the read order in
		// createFromParcel.
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// Written by name, so playerType must be non-null here, and reading it back needs a name
		// that PlayerType still holds.
		out.writeString(playerType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The three constructor arguments read url, title and description in their written
			// order. playerType is passed as null and set from its name only after the three tag
			// strings have been read in turn.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.playerType = PlayerType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
