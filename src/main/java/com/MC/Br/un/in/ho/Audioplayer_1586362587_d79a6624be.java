/*
 * Ties AudioplayerActivity to Audioplayer_1586362587_d79a6624be_PlaylistManager: the playlist
 * prefix comes from its getPackagePrefix, and loading, current-playlist access and the service
 * class all delegate to it. Each new listener or task is bound to this activity and to one item,
 * and writes the fields below that the overridden getters return.
 */
package com.MC.Br.un.in.ho;

import android.content.Intent;

/**
 * The player screen of Audioplayer_1586362587_d79a6624be_PlaylistManager.
 */
public class Audioplayer_1586362587_d79a6624be extends AudioplayerActivity {
    String errorMessage;
    String itemTitle;
    String artist;
    String album;
    String year;
    /**
     * Both the track-info listener and the stream-info task set this to an empty string.
     */
    String extra;
    /**
     * Taken from the item's uri on both info paths.
     */
    String itemPath;
    boolean infoLoaded;

    @Override
    protected String playlistPrefix() {
        return Audioplayer_1586362587_d79a6624be_PlaylistManager.getPackagePrefix();
    }

    @Override
    protected Class<?> playlistService() {
        return Audioplayer_1586362587_d79a6624be_PlaylistManager.class;
    }

    @Override
    protected Intent createLoadIntent(final String filename) {
        return Audioplayer_1586362587_d79a6624be_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1586362587_d79a6624be_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1586362587_d79a6624be_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected int[] trackArrays() {
        return new int[] {R.array.Audioplayer_1586362587_d79a6624be_files, R.array.Audioplayer_1586362587_d79a6624be_titles,
                R.array.Audioplayer_1586362587_d79a6624be_descriptions, R.array.Audioplayer_1586362587_d79a6624be_track_types};
    }

    @Override
    protected TrackLoader.LoadListener newLoadListener(final AudioItem item) {
        return new Audioplayer_1586362587_d79a6624be_LoadListener(this, item);
    }

    @Override
    protected TrackInfoListener newTrackInfoListener(final AudioItem item) {
        return new Audioplayer_1586362587_d79a6624be_TrackInfoListener(this, item);
    }

    @Override
    protected Runnable newStreamInfoTask(final AudioItem item) {
        return new Audioplayer_1586362587_d79a6624be_StreamInfoTask(this, item);
    }

    @Override
    protected Runnable newInfoErrorTask() {
        return new Audioplayer_1586362587_d79a6624be_InfoErrorTask(this);
    }

    @Override
    protected String getLoadError() {
        return errorMessage;
    }

    /**
     * Builds a new array on each call in the order title, artist, album, year, extra, path; unset
     * fields appear as null.
     */
    @Override
    protected String[] infoFields() {
        return new String[] {itemTitle, artist, album, year, extra, itemPath};
    }

    /**
     * Becomes true when either info path fills the fields; the error task leaves it unchanged.
     */
    @Override
    protected boolean isInfoShown() {
        return infoLoaded;
    }
}
