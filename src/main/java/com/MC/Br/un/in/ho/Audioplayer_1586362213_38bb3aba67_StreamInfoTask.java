/*
 * Fallback for when no metadata is available: closes dialog 3, keeps the item's title and uri,
 * blanks album, artist, genre and year, then shows dialog 2.
 */
package com.MC.Br.un.in.ho;

final class Audioplayer_1586362213_38bb3aba67_StreamInfoTask implements Runnable {
	final Audioplayer_1586362213_38bb3aba67 activity;
	final AudioItem audioItem;

	Audioplayer_1586362213_38bb3aba67_StreamInfoTask(Audioplayer_1586362213_38bb3aba67 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.hideProgress();
		activity.refreshControls();
		activity.trackTitle = audioItem.title;
		activity.trackAlbum = "";
		activity.trackArtist = "";
		activity.trackGenre = "";
		activity.trackYear = "";
		activity.trackPath = audioItem.uri;
		activity.updateTrackInfo();
		// refreshControls ran earlier here, whereas the track-info listener calls it after this
		// flag is set.
		activity.trackInfoAvailable = true;
		activity.showDialog(2);
	}
}
