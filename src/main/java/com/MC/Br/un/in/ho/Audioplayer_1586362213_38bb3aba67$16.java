package com.MC.Br.un.in.ho;

final class Audioplayer_1586362213_38bb3aba67$16 implements TrackLoader.LoadListener {
	final Audioplayer_1586362213_38bb3aba67 this$0;
	final AudioItem val$audioItem;

	Audioplayer_1586362213_38bb3aba67$16(Audioplayer_1586362213_38bb3aba67 activity, AudioItem audioItem) {
		this$0 = activity;
		val$audioItem = audioItem;
	}

	/**
	 * Passes on the item this listener was created for together with the result.
	 */
	@Override
	public final void onLoadResult(LoadResult loadResult) {
		this$0.onTrackLoaded(val$audioItem, loadResult);
	}

	@Override
	public final void onLoadError(String url, int errorCode) {
		// Only these two codes record the url; other codes leave errorUrl unchanged.
		if (errorCode == -3 || errorCode == -1) {
			this$0.errorUrl = url;
		}
	}
}
