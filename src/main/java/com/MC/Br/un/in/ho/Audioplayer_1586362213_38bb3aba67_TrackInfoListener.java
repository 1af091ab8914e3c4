/*
 * Receives track info for one AudioItem, copies it into the activity's track fields, refreshes the
 * controls and replaces dialog 3 with dialog 2. Title and path always come from the AudioItem, and
 * a null TrackInfo blanks album, artist and genre.
 */
package com.MC.Br.un.in.ho;

final class Audioplayer_1586362213_38bb3aba67_TrackInfoListener implements TrackInfoListener {
	final Audioplayer_1586362213_38bb3aba67 activity;
	final AudioItem audioItem;

	Audioplayer_1586362213_38bb3aba67_TrackInfoListener(Audioplayer_1586362213_38bb3aba67 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.hideProgress();
		activity.trackTitle = audioItem.title;
		if (trackInfo != null) {
			activity.trackAlbum = trackInfo.album;
			activity.trackArtist = trackInfo.artist;
			activity.trackGenre = trackInfo.genre;
		}
		else {
			activity.trackAlbum = "";
			activity.trackArtist = "";
			activity.trackGenre = "";
		}
		// The year is always cleared; no year is read from TrackInfo.
		activity.trackYear = "";
		activity.trackPath = audioItem.uri;
		// refreshControls runs only after the track info is updated and trackInfoAvailable is set.
		activity.updateTrackInfo();
		activity.trackInfoAvailable = true;
		activity.refreshControls();
		activity.showDialog(2);
	}
}
