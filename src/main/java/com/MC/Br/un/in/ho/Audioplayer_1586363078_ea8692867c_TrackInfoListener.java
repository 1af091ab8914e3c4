/*
 * Fills the activity's track detail fields when info for one track arrives, then shows dialog 2.
 * Title and location come from the track. Artist, album and genre come from the info, or become
 * empty strings when it is null, and the comment is always cleared.
 */
package com.MC.Br.un.in.ho;

final class Audioplayer_1586363078_ea8692867c_TrackInfoListener
implements TrackInfoListener {
    final Audioplayer_1586363078_ea8692867c activity;
    final AudioItem track;

    Audioplayer_1586363078_ea8692867c_TrackInfoListener(Audioplayer_1586363078_ea8692867c activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.hideProgress();
        this.activity.trackTitle = this.track.title;
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        this.activity.trackComment = "";
        this.activity.trackLocation = this.track.uri;
        this.activity.updateTrackInfo();
        // The ready flag is set after updateTrackInfo has the new values, and before the controls
        // are refreshed and the dialog is shown.
        this.activity.trackInfoReady = true;
        this.activity.refreshControls();
        this.activity.showDialog(2);
    }
}
