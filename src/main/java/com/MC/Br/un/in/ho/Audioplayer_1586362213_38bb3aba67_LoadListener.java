/*
 * Forwards TrackLoader callbacks for one AudioItem to the activity: a result goes to onTrackLoaded
 * together with that item, while an error message is only stored.
 */
package com.MC.Br.un.in.ho;

final class Audioplayer_1586362213_38bb3aba67_LoadListener implements TrackLoader.LoadListener {
	final Audioplayer_1586362213_38bb3aba67 activity;
	final AudioItem audioItem;

	Audioplayer_1586362213_38bb3aba67_LoadListener(Audioplayer_1586362213_38bb3aba67 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoadResult(LoadResult loadResult) {
		activity.onTrackLoaded(audioItem, loadResult);
	}

	@Override
	public final void onLoadError(String message, int errorCode) {
		// Only these two codes record the message; other codes leave errorMessage unchanged.
		if (errorCode == TrackLoader.ERROR_CONNECTION || errorCode == TrackLoader.ERROR_STATUS) {
			activity.errorMessage = message;
		}
	}
}
