/*
 * Connects AudioplayerActivity to Audioplayer_1586362213_38bb3aba67_PlaylistManager, delegating
 * playlist lookup and load intents to it and creating this package's listeners and tasks bound to
 * this activity. The callbacks store the load error and the track fields here, and the overridden
 * getters read those same fields.
 */
package com.MC.Br.un.in.ho;

import android.content.Intent;

/**
 * The player screen of Audioplayer_1586362213_38bb3aba67_PlaylistManager.
 */
public class Audioplayer_1586362213_38bb3aba67 extends AudioplayerActivity {
	/**
	 * Null until a connection or status error is reported.
	 */
	String errorMessage;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackGenre;
	String trackYear;
	/**
	 * Filled from the item's uri, not its file name, by both the track-info listener and the
	 * stream-info task.
	 */
	String trackPath;
	boolean trackInfoAvailable;

	@Override
	protected String playlistPrefix() {
		return Audioplayer_1586362213_38bb3aba67_PlaylistManager.getActionPrefix();
	}

	@Override
	protected Class<?> playlistService() {
		return Audioplayer_1586362213_38bb3aba67_PlaylistManager.class;
	}

	@Override
	protected Intent createLoadIntent(String filename) {
		return Audioplayer_1586362213_38bb3aba67_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected Playlist getCurrentPlaylist() {
		return Audioplayer_1586362213_38bb3aba67_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1586362213_38bb3aba67_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected int[] trackArrays() {
		return new int[] {R.array.Audioplayer_1586362213_38bb3aba67_files, R.array.Audioplayer_1586362213_38bb3aba67_titles,
				R.array.Audioplayer_1586362213_38bb3aba67_descriptions, R.array.Audioplayer_1586362213_38bb3aba67_track_types};
	}

	@Override
	protected TrackLoader.LoadListener newLoadListener(AudioItem item) {
		return new Audioplayer_1586362213_38bb3aba67_LoadListener(this, item);
	}

	@Override
	protected TrackInfoListener newTrackInfoListener(AudioItem item) {
		return new Audioplayer_1586362213_38bb3aba67_TrackInfoListener(this, item);
	}

	@Override
	protected Runnable newStreamInfoTask(AudioItem item) {
		return new Audioplayer_1586362213_38bb3aba67_StreamInfoTask(this, item);
	}

	@Override
	protected Runnable newInfoErrorTask() {
		return new Audioplayer_1586362213_38bb3aba67_InfoErrorTask(this);
	}

	@Override
	protected String getLoadError() {
		return errorMessage;
	}

	/**
	 * Returns a new array on each call in the order title, album, artist, genre, year, path; both
	 * info paths set the year to an empty string.
	 */
	@Override
	protected String[] infoFields() {
		return new String[] {trackTitle, trackAlbum, trackArtist, trackGenre, trackYear, trackPath};
	}

	@Override
	protected boolean isInfoShown() {
		return trackInfoAvailable;
	}
}
