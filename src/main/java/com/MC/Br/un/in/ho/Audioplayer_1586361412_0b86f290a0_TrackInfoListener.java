/*
 * Fills the activity's track info fields from a TrackInfo result and the captured AudioItem, then
 * opens the track info dialog.
 */
package com.MC.Br.un.in.ho;

final class Audioplayer_1586361412_0b86f290a0_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_1586361412_0b86f290a0 outer;
    final AudioItem audioItem;

    Audioplayer_1586361412_0b86f290a0_TrackInfoListener(Audioplayer_1586361412_0b86f290a0 activity, AudioItem item) {
        this.outer = activity;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.hideProgress();
        // The title and description always come from the AudioItem; only artist, album and genre
        // come from trackInfo.
        this.outer.infoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        } else {
            // A null trackInfo clears these fields, so values from a previously shown track are
            // not shown again.
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        // The comment is always cleared, with or without trackInfo.
        this.outer.infoComment = "";
        this.outer.infoDescription = this.audioItem.description;
        this.outer.updateTrackInfo();
        this.outer.trackInfoShown = true;
        // Unlike the stream-info path, controls are refreshed after the info fields are updated
        // rather than before.
        this.outer.refreshControls();
        // track info dialog
        this.outer.showDialog(2);
    }
}
