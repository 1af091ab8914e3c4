/*
 * Copies a TrackInfo result's artist, album and genre into the owner, or empty strings when the
 * result is null; title and duration always come from the AudioItem, and year is always cleared.
 */
package com.MC.Br.un.in.ho;

final class TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1586361536_9db9d7cedc owner;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1586361536_9db9d7cedc owner,
            AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.hideProgress();
        this.owner.trackTitle = item.title;
        if (info != null) {
            this.owner.trackArtist = info.artist;
            this.owner.trackAlbum = info.album;
            this.owner.trackGenre = info.genre;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackGenre = "";
        }
        this.owner.trackYear = "";
        this.owner.trackDuration = item.duration;
        this.owner.updateTrackInfo();
        this.owner.trackInfoShown = true;
        // Controls are refreshed only after trackInfoShown is set, so the refresh sees the info as
        // shown.
        this.owner.refreshControls();
        this.owner.showDialog(2);
    }
}
