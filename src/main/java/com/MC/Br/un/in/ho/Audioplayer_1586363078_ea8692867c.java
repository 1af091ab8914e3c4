/*
 * Supplies the playlist-specific pieces of AudioplayerActivity for
 * Audioplayer_1586363078_ea8692867c_PlaylistManager, delegating prefix, service class, load
 * intents and current playlist to its static methods. It creates per-track callbacks bound to this
 * activity; they fill the fields below, which getLoadError, infoFields and isInfoShown return.
 */
package com.MC.Br.un.in.ho;

import android.content.Intent;

/**
 * The player screen of Audioplayer_1586363078_ea8692867c_PlaylistManager.
 */
public class Audioplayer_1586363078_ea8692867c
extends AudioplayerActivity {
    /**
     * Holds the message from the most recent connection or status error; a load error with another
     * code does not overwrite it.
     */
    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    /**
     * The track-info listener always sets this to an empty string, whatever the track info holds.
     */
    String trackComment;
    /**
     * Taken from the track's uri by the track-info listener.
     */
    String trackLocation;
    boolean trackInfoReady;

    @Override
    protected String playlistPrefix() {
        return Audioplayer_1586363078_ea8692867c_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Class<?> playlistService() {
        return Audioplayer_1586363078_ea8692867c_PlaylistManager.class;
    }

    @Override
    protected Intent createLoadIntent(String afilename) {
        return Audioplayer_1586363078_ea8692867c_PlaylistManager.createLoadIntent(this, afilename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1586363078_ea8692867c_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist aplaylist) {
        Audioplayer_1586363078_ea8692867c_PlaylistManager.setCurrentPlaylist(aplaylist);
    }

    @Override
    protected int[] trackArrays() {
        return new int[] {R.array.Audioplayer_1586363078_ea8692867c_files, R.array.Audioplayer_1586363078_ea8692867c_titles,
                R.array.Audioplayer_1586363078_ea8692867c_descriptions, R.array.Audioplayer_1586363078_ea8692867c_track_types};
    }

    @Override
    protected TrackLoader.LoadListener newLoadListener(AudioItem atrack) {
        return new Audioplayer_1586363078_ea8692867c_LoadListener(this, atrack);
    }

    @Override
    protected TrackInfoListener newTrackInfoListener(AudioItem atrack) {
        return new Audioplayer_1586363078_ea8692867c_TrackInfoListener(this, atrack);
    }

    @Override
    protected Runnable newStreamInfoTask(AudioItem atrack) {
        return new TrackInfoUpdateRunnable(this, atrack);
    }

    @Override
    protected Runnable newInfoErrorTask() {
        return new TrackInfoFailedRunnable(this);
    }

    @Override
    protected String getLoadError() {
        return this.errorMessage;
    }

    /**
     * Returns a new six-element array in the order title, artist, album, genre, comment, location
     * each time it is called.
     */
    @Override
    protected String[] infoFields() {
        return new String[] {this.trackTitle, this.trackArtist, this.trackAlbum, this.trackGenre, this.trackComment, this.trackLocation};
    }

    @Override
    protected boolean isInfoShown() {
        return this.trackInfoReady;
    }
}
