package com.MC.Br.un.in.ho;

final class Audioplayer_1586362213_38bb3aba67$17 implements TrackInfoListener {
	final Audioplayer_1586362213_38bb3aba67 this$0;
	final AudioItem val$audioItem;

	Audioplayer_1586362213_38bb3aba67$17(Audioplayer_1586362213_38bb3aba67 activity, AudioItem audioItem) {
		this$0 = activity;
		val$audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.hideProgress();
		this$0.trackTitle = val$audioItem.title;
		// A null result still completes setup, with empty album, artist and genre; the year is
		// always empty.
		if (trackInfo != null) {
			this$0.trackAlbum = trackInfo.album;
			this$0.trackArtist = trackInfo.artist;
			this$0.trackGenre = trackInfo.genre;
		}
		else {
			this$0.trackAlbum = "";
			this$0.trackArtist = "";
			this$0.trackGenre = "";
		}
		this$0.trackYear = "";
		this$0.trackPath = val$audioItem.uri;
		// refreshControls runs only after the track info is updated and trackInfoAvailable is set.
		this$0.updateTrackInfo();
		this$0.trackInfoAvailable = true;
		this$0.refreshControls();
		this$0.showDialog(2);
	}
}
