/*
 * Receives track metadata for one AudioItem and copies it into the owner's info fields, with the
 * title and URI always taken from the item. It then closes dialog 3, hides progress, marks info as
 * requested, refreshes controls and opens dialog 2.
 */
package com.MC.Br.un.in.ho;

final class Audioplayer_1586366600_900169dc7d_TrackInfoListener implements TrackInfoListener {
    
    final Audioplayer_1586366600_900169dc7d owner;
    final AudioItem item;
    
    Audioplayer_1586366600_900169dc7d_TrackInfoListener(final Audioplayer_1586366600_900169dc7d owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.hideProgress();
        this.owner.infoTitle = this.item.title;
        // A null result blanks artist, album and year rather than keeping values from an earlier
        // track.
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoYear = trackInfo.year;
        } else {
            this.owner.infoYear = "";
            this.owner.infoAlbum = "";
            this.owner.infoArtist = "";
        }
        this.owner.infoComment = "";
        this.owner.infoUrl = this.item.uri;
        this.owner.updateTrackInfo();
        this.owner.trackInfoRequested = true;
        this.owner.refreshControls();
        this.owner.showDialog(2);
    }
}
