package com.MC.Br.un.in.ho;

/**
 * Same result as the track-info callback with no info: title and path come from the item and every
 * other field is blanked.
 */
final class Audioplayer_1586362587_d79a6624be$18 implements Runnable {
    final Audioplayer_1586362587_d79a6624be this$0;
    final AudioItem val$item;
    
    Audioplayer_1586362587_d79a6624be$18(final Audioplayer_1586362587_d79a6624be paramAudioplayer_1586362587_d79a6624be, final AudioItem paramAudioItem) {
        this$0 = paramAudioplayer_1586362587_d79a6624be;
        val$item = paramAudioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.hideProgress();
        this$0.refreshControls();
        this$0.itemTitle = val$item.title;
        // Blanked so details from a previously shown item do not remain.
        this$0.artist = "";
        this$0.album = "";
        this$0.year = "";
        this$0.extra = "";
        this$0.itemPath = val$item.uri;
        this$0.updateTrackInfo();
        this$0.infoLoaded = true;
        this$0.showDialog(2);
    }
}
