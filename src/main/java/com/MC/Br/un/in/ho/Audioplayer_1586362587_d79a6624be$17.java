package com.MC.Br.un.in.ho;

/**
 * Fills the outer player's info fields for one item, then shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1586362587_d79a6624be$17 implements TrackInfoListener {
    final Audioplayer_1586362587_d79a6624be this$0;
    final AudioItem val$item;
    
    Audioplayer_1586362587_d79a6624be$17(final Audioplayer_1586362587_d79a6624be paramAudioplayer_1586362587_d79a6624be, final AudioItem paramAudioItem) {
        this$0 = paramAudioplayer_1586362587_d79a6624be;
        val$item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.hideProgress();
        this$0.itemTitle = val$item.title;
        // With no track info the fields are blanked, so values from an earlier item are never
        // shown.
        if (trackInfo != null) 
        {
            this$0.artist = trackInfo.artist;
            this$0.album = trackInfo.album;
            this$0.year = trackInfo.year;
        } else {
            this$0.artist = "";
            this$0.album = "";
            this$0.year = "";
        }
        this$0.extra = "";
        this$0.itemPath = val$item.uri;
        this$0.updateTrackInfo();
        this$0.infoLoaded = true;
        this$0.refreshControls();
        this$0.showDialog(2);
    }
}
