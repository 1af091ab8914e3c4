/*
 * Plugs one fixed playlist into the AudioplayerActivity screen. Every playlist hook forwards to
 * static methods of Audioplayer_1586366019_c275f03249_PlaylistManager, so the current playlist is
 * kept there and not in this activity. Tracks come from four array resources. The load, info,
 * stream-info and error hooks each return a new helper built with this activity and, where one is
 * given, the item. The package-visible fields hold what those helpers report back; getLoadError,
 * infoFields and isInfoShown only read them.
 */
package com.MC.Br.un.in.ho;

import android.content.Intent;

/**
 * The player screen of Audioplayer_1586366019_c275f03249_PlaylistManager.
 */
public class Audioplayer_1586366019_c275f03249 extends AudioplayerActivity
{
	/**
	 * Null until it is set; getLoadError returns it as it is.
	 */
	String errorMessage;
	String trackTitle;
	String artist;
	String album;
	String genre;
	String subtitle;
	String trackUri;
	boolean hasTrackInfo;

	@Override
	protected String playlistPrefix()
	{
		return Audioplayer_1586366019_c275f03249_PlaylistManager.getPrefix();

	} // playlistPrefix

	@Override
	protected Class<?> playlistService()
	{
		return Audioplayer_1586366019_c275f03249_PlaylistManager.class;

	} // playlistService

	@Override
	protected Intent createLoadIntent(String filename)
	{
		return Audioplayer_1586366019_c275f03249_PlaylistManager.createLoadIntent(this, filename);

	} // createLoadIntent

	@Override
	protected Playlist getCurrentPlaylist()
	{
		return Audioplayer_1586366019_c275f03249_PlaylistManager.getCurrentPlaylist();

	} // getCurrentPlaylist

	@Override
	protected void setCurrentPlaylist(Playlist playlist)
	{
		Audioplayer_1586366019_c275f03249_PlaylistManager.setCurrentPlaylist(playlist);

	} // setCurrentPlaylist

	@Override
	protected int[] trackArrays()
	{
		// The arrays come in the same order as the parameters of PlaylistExpander.addTracks:
		// files, titles, descriptions, then track types.
		return new int[] {R.array.Audioplayer_1586366019_c275f03249_files, R.array.Audioplayer_1586366019_c275f03249_titles,
			R.array.Audioplayer_1586366019_c275f03249_descriptions, R.array.Audioplayer_1586366019_c275f03249_track_types};

	} // trackArrays

	@Override
	protected TrackLoader.LoadListener newLoadListener(AudioItem audioItem)
	{
		return new AudioPlayerTrackListener(this, audioItem);

	} // newLoadListener

	@Override
	protected TrackInfoListener newTrackInfoListener(AudioItem audioItem)
	{
		return new AudioPlayerTrackInfoCallback(this, audioItem);

	} // newTrackInfoListener

	@Override
	protected Runnable newStreamInfoTask(AudioItem audioItem)
	{
		return new AudioPlayerTrackDialogRunnable(this, audioItem);

	} // newStreamInfoTask

	@Override
	protected Runnable newInfoErrorTask()
	{
		return new AudioPlayerTrackErrorRunnable(this);

	} // newInfoErrorTask

	@Override
	protected String getLoadError()
	{
		return errorMessage;

	} // getLoadError

	@Override
	protected String[] infoFields()
	{
		// Each call builds a new array in a fixed order: title, artist, album, genre, subtitle,
		// URI. Any field not yet set is null.
		return new String[] {trackTitle, artist, album, genre, subtitle, trackUri};

	} // infoFields

	@Override
	protected boolean isInfoShown()
	{
		return hasTrackInfo;

	} // isInfoShown

} // Audioplayer_1586366019_c275f03249
