/*
 * Shows dialog 2 for one track without any fetched info. Title and location come from the track,
 * and artist, album, genre and comment are set to empty strings. Unlike the track info listener,
 * it refreshes the controls before it fills the fields and updates the display.
 */
package com.MC.Br.un.in.ho;

final class TrackInfoUpdateRunnable
implements Runnable {
    final Audioplayer_1586363078_ea8692867c activity;
    final AudioItem track;

    TrackInfoUpdateRunnable(Audioplayer_1586363078_ea8692867c activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.hideProgress();
        this.activity.refreshControls();
        this.activity.trackTitle = this.track.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackLocation = this.track.uri;
        this.activity.updateTrackInfo();
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
