/*
 * Fills the owner's track-info fields for a stream item from the item alone, taking its title and
 * URI and blanking artist, album, year and comment. It then closes dialog 3, hides progress,
 * updates the info and opens dialog 2.
 */
package com.MC.Br.un.in.ho;

final class Audioplayer_1586366600_900169dc7d_StreamInfoTask implements Runnable {
    
    final Audioplayer_1586366600_900169dc7d owner;
    final AudioItem item;
    
    Audioplayer_1586366600_900169dc7d_StreamInfoTask(final Audioplayer_1586366600_900169dc7d owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.hideProgress();
        // Unlike the TrackInfoListener path, controls are refreshed before trackInfoRequested is
        // set.
        this.owner.refreshControls();
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoComment = "";
        this.owner.infoUrl = this.item.uri;
        this.owner.updateTrackInfo();
        // The flag is set only after updateTrackInfo has run with the new field values.
        this.owner.trackInfoRequested = true;
        this.owner.showDialog(2);
    }
}
