/*
 * Shows the track info dialog using only the AudioItem's own title and description, once the
 * progress UI has been cleared.
 */
package com.MC.Br.un.in.ho;

final class Audioplayer_1586361412_0b86f290a0_StreamInfoTask implements Runnable {
    final Audioplayer_1586361412_0b86f290a0 outer;
    final AudioItem audioItem;

    Audioplayer_1586361412_0b86f290a0_StreamInfoTask(Audioplayer_1586361412_0b86f290a0 activity,
            AudioItem item) {
        this.outer = activity;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.hideProgress();
        this.outer.refreshControls();
        this.outer.infoTitle = this.audioItem.title;
        // Fields the item does not carry are set to empty strings, so values from a previously
        // shown track do not remain.
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.audioItem.description;
        this.outer.updateTrackInfo();
        this.outer.trackInfoShown = true;
        // track info dialog
        this.outer.showDialog(2);
    }
}
