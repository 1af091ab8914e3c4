package com.MC.Br.un.in.ho;

/**
 * Passes a finished load result for the captured item back to the activity.
 */
final class AudioplayerActivity$16 implements TrackLoader.LoadListener
{
	final AudioplayerActivity this$0;
	final AudioItem item;

	AudioplayerActivity$16(AudioplayerActivity activity, AudioItem audioitem)
	{
		this$0 = activity;
		item = audioitem;
	}

	@Override
	final public void onLoadError(String p, int re)
	{
		// Only codes -3 and -1 store the message in loadErrorText. Other codes are ignored.
		if (re == -3 || re == -1)
			this$0.loadErrorText = p;
	}

	@Override
	final public void onLoadResult(LoadResult loadResult) 
	{
		this$0.onTrackLoaded(item, loadResult);
	}
}
