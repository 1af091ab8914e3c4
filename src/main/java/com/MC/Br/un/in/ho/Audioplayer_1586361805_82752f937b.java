/*
 * Adapts AudioplayerActivity to Audioplayer_1586361805_82752f937b_PlaylistManager by delegating
 * the playlist hooks to its static methods and handing out this package's listener and task
 * classes, each bound to this instance. Those callbacks write lastErrorMessage and the info
 * fields, which getLoadError, infoFields and isInfoShown then read back.
 */
package com.MC.Br.un.in.ho;

import android.content.Intent;

/**
 * The player screen of Audioplayer_1586361805_82752f937b_PlaylistManager.
 */
public class Audioplayer_1586361805_82752f937b extends AudioplayerActivity
{
  /**
   * Written by the load listener only for connection and status error codes; other codes keep the
   * earlier message, and it is null before the first one.
   */
  String lastErrorMessage;
  String infoFileName;
  String infoAlbumArtist;
  String infoUri;
  boolean infoUpdated;

  @Override
  protected String playlistPrefix() {
    return Audioplayer_1586361805_82752f937b_PlaylistManager.getActionPrefix();
  }

  @Override
  protected Class<?> playlistService() {
    return Audioplayer_1586361805_82752f937b_PlaylistManager.class;
  }

  @Override
  protected Intent createLoadIntent(String filename) {
    return Audioplayer_1586361805_82752f937b_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  protected Playlist getCurrentPlaylist() {
    return Audioplayer_1586361805_82752f937b_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  protected void setCurrentPlaylist(Playlist playlist) {
    Audioplayer_1586361805_82752f937b_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  protected int[] trackArrays() {
    return new int[] {R.array.Audioplayer_1586361805_82752f937b_files, R.array.Audioplayer_1586361805_82752f937b_titles,
      R.array.Audioplayer_1586361805_82752f937b_descriptions, R.array.Audioplayer_1586361805_82752f937b_track_types};
  }

  @Override
  protected TrackLoader.LoadListener newLoadListener(AudioItem item) {
    return new Audioplayer_1586361805_82752f937b_LoadListener(this, item);
  }

  @Override
  protected TrackInfoListener newTrackInfoListener(AudioItem item) {
    return new Audioplayer_1586361805_82752f937b_TrackInfoListener(this, item);
  }

  @Override
  protected Runnable newStreamInfoTask(AudioItem item) {
    return new Audioplayer_1586361805_82752f937b_StreamInfoTask(this, item);
  }

  @Override
  protected Runnable newInfoErrorTask() {
    return new Audioplayer_1586361805_82752f937b_InfoErrorTask(this);
  }

  @Override
  protected String getLoadError() {
    return lastErrorMessage;
  }

  /**
   * infoTitle, infoArtist and infoAlbum are not declared in this class, so they are inherited; the
   * array mixes them with the three local fields in the order file name, title, artist, album,
   * album artist, uri.
   */
  @Override
  protected String[] infoFields() {
    return new String[] {infoFileName, infoTitle, infoArtist, infoAlbum, infoAlbumArtist, infoUri};
  }

  @Override
  protected boolean isInfoShown() {
    return infoUpdated;
  }
}
