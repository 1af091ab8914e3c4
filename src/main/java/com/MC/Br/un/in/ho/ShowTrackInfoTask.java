/*
 * A Runnable that fills the owner's track-info fields from the AudioItem alone, with artist,
 * album, genre and year left empty, after removing dialog 3, hiding progress and refreshing
 * controls, and then shows dialog 2.
 */
package com.MC.Br.un.in.ho;

final class ShowTrackInfoTask implements Runnable {
    final Audioplayer_1586361536_9db9d7cedc owner;
    final AudioItem item;

    ShowTrackInfoTask(Audioplayer_1586361536_9db9d7cedc owner,
            AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.hideProgress();
        this.owner.refreshControls();
        this.owner.trackTitle = item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackGenre = "";
        this.owner.trackYear = "";
        this.owner.trackDuration = item.duration;
        this.owner.updateTrackInfo();
        this.owner.trackInfoShown = true;
        this.owner.showDialog(2);
    }
}
