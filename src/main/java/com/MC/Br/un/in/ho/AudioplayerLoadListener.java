/*
 * Passes track-load outcomes to the activity: each result goes to onTrackLoaded together with the
 * item it was created for, while only connection and status errors store their message in
 * loadErrorText.
 */
package com.MC.Br.un.in.ho;

final class AudioplayerLoadListener implements TrackLoader.LoadListener
{
	final AudioplayerActivity activity;
	final AudioItem item;

	AudioplayerLoadListener(AudioplayerActivity activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	final public void onLoadError(String message, int code)
	{
		// Any other error code is ignored here, so loadErrorText keeps its previous value.
		if (code == TrackLoader.ERROR_CONNECTION || code == TrackLoader.ERROR_STATUS)
			activity.loadErrorText = message;
	}

	@Override
	final public void onLoadResult(LoadResult loadResult) 
	{
		activity.onTrackLoaded(item, loadResult);
	}
}
