/*
 * Overrides every hook of AudioplayerActivity so the screen uses its own playlist service,
 * broadcast prefix, resource arrays, listeners and tasks. Its load error, its info-shown flag and
 * two of the six info lines come from its own fields instead of the base ones.
 */
package com.MC.Br.un.in.ho;

import android.content.Intent;

/**
 * The player screen of Audioplayer_1586361412_0b86f290a0_PlaylistManager.
 */
public class Audioplayer_1586361412_0b86f290a0 extends AudioplayerActivity {
    /**
     * Returned by getLoadError, so the failure toast shows this rather than the base
     * loadErrorText.
     */
    String errorMessage;
    String infoGenre;
    String infoDescription;
    boolean trackInfoShown;

    @Override
    protected String playlistPrefix() {
        return Audioplayer_1586361412_0b86f290a0_PlaylistManager.getPrefix();
    }

    @Override
    protected Class<?> playlistService() {
        return Audioplayer_1586361412_0b86f290a0_PlaylistManager.class;
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1586361412_0b86f290a0_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1586361412_0b86f290a0_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1586361412_0b86f290a0_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected int[] trackArrays() {
        // Kept in the order files, titles, descriptions, track types, since the base class reads
        // them by index 0 to 3 into the EXPAND request.
        return new int[] {R.array.Audioplayer_1586361412_0b86f290a0_files, R.array.Audioplayer_1586361412_0b86f290a0_titles,
                R.array.Audioplayer_1586361412_0b86f290a0_descriptions, R.array.Audioplayer_1586361412_0b86f290a0_track_types};
    }

    @Override
    protected TrackLoader.LoadListener newLoadListener(AudioItem item) {
        return new Audioplayer_1586361412_0b86f290a0_LoadListener(this, item);
    }

    @Override
    protected TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audioplayer_1586361412_0b86f290a0_TrackInfoListener(this, item);
    }

    @Override
    protected Runnable newStreamInfoTask(AudioItem item) {
        return new Audioplayer_1586361412_0b86f290a0_StreamInfoTask(this, item);
    }

    @Override
    protected Runnable newInfoErrorTask() {
        return new Audioplayer_1586361412_0b86f290a0_InfoErrorTask(this);
    }

    @Override
    protected String getLoadError() {
        return errorMessage;
    }

    @Override
    protected String[] infoFields() {
        // Genre takes the year's line and the description the location's line in dialog 2; a null
        // field shows as an empty line.
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription};
    }

    @Override
    protected boolean isInfoShown() {
        return trackInfoShown;
    }
}
