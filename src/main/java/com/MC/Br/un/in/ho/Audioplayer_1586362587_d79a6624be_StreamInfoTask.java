/*
 * A Runnable that opens the info dialog for an item that has no tag metadata. It closes dialog 3
 * and the progress indicator, and fills the activity's fields with the item's title and URI.
 * Artist, album, year and extra are left blank, then it shows dialog 2.
 */
package com.MC.Br.un.in.ho;

final class Audioplayer_1586362587_d79a6624be_StreamInfoTask implements Runnable {
    final Audioplayer_1586362587_d79a6624be activity;
    final AudioItem item;
    
    Audioplayer_1586362587_d79a6624be_StreamInfoTask(final Audioplayer_1586362587_d79a6624be activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.hideProgress();
        activity.refreshControls();
        activity.itemTitle = item.title;
        activity.artist = "";
        activity.album = "";
        activity.year = "";
        activity.extra = "";
        activity.itemPath = item.uri;
        activity.updateTrackInfo();
        // infoLoaded is set before dialog 2 is shown.
        activity.infoLoaded = true;
        activity.showDialog(2);
    }
}
