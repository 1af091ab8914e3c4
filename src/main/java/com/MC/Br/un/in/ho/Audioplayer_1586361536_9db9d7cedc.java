/*
 * Binds the shared AudioplayerActivity player to one playlist manager: each hook either delegates
 * to Audioplayer_1586361536_9db9d7cedc_PlaylistManager's static methods or returns this player's
 * own resource arrays, callbacks and info state. The package-private fields are the state those
 * callbacks fill and that getLoadError, infoFields and isInfoShown read back.
 */
package com.MC.Br.un.in.ho;

import android.content.Intent;

/**
 * The player screen of Audioplayer_1586361536_9db9d7cedc_PlaylistManager.
 */
public class Audioplayer_1586361536_9db9d7cedc extends AudioplayerActivity {
    /**
     * Starts as null, so getLoadError returns null until a load error message is stored.
     */
    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackYear;
    String trackDuration;
    boolean trackInfoShown;

    @Override
    protected String playlistPrefix() {
        return Audioplayer_1586361536_9db9d7cedc_PlaylistManager.getPrefix();
    }

    @Override
    protected Class<?> playlistService() {
        return Audioplayer_1586361536_9db9d7cedc_PlaylistManager.class;
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1586361536_9db9d7cedc_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1586361536_9db9d7cedc_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1586361536_9db9d7cedc_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Builds a new array on every call holding four resource ids in a fixed order: files, titles,
     * descriptions, track types.
     */
    @Override
    protected int[] trackArrays() {
        return new int[] {R.array.Audioplayer_1586361536_9db9d7cedc_files, R.array.Audioplayer_1586361536_9db9d7cedc_titles,
                R.array.Audioplayer_1586361536_9db9d7cedc_descriptions, R.array.Audioplayer_1586361536_9db9d7cedc_track_types};
    }

    @Override
    protected TrackLoader.LoadListener newLoadListener(AudioItem item) {
        return new TrackLoadCallback(this, item);
    }

    @Override
    protected TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable newStreamInfoTask(AudioItem item) {
        return new ShowTrackInfoTask(this, item);
    }

    @Override
    protected Runnable newInfoErrorTask() {
        return new TrackInfoErrorTask(this);
    }

    @Override
    protected String getLoadError() {
        return errorMessage;
    }

    /**
     * Returns a fresh six-element snapshot; any field not yet assigned is null in it, since String
     * fields default to null.
     */
    @Override
    protected String[] infoFields() {
        return new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackYear, trackDuration};
    }

    @Override
    protected boolean isInfoShown() {
        return trackInfoShown;
    }
}
