package com.MC.Br.un.in.ho;

final class Audioplayer_1586362213_38bb3aba67$18 implements Runnable {
	final Audioplayer_1586362213_38bb3aba67 this$0;
	final AudioItem val$audioItem;

	Audioplayer_1586362213_38bb3aba67$18(Audioplayer_1586362213_38bb3aba67 activity, AudioItem audioItem) {
		this$0 = activity;
		val$audioItem = audioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.hideProgress();
		this$0.refreshControls();
		this$0.trackTitle = val$audioItem.title;
		this$0.trackAlbum = "";
		this$0.trackArtist = "";
		this$0.trackGenre = "";
		this$0.trackYear = "";
		this$0.trackPath = val$audioItem.uri;
		this$0.updateTrackInfo();
		this$0.trackInfoAvailable = true;
		this$0.showDialog(2);
	}
}
