package com.MC.Br.un.in.ho;

/**
 * Gets a track's tags on the UI thread: null when the track has none.
 */
public interface TrackInfoListener
{
	void onTrackInfo(TrackInfo trackInfo);
}
