/*
 * A TrackInfoListener that copies the looked-up tags for one AudioItem into the activity and opens
 * dialog 2. It closes dialog 3 and the progress indicator, then takes the title and URI from the
 * item. Artist, album and year come from the TrackInfo, extra is cleared, and the controls are
 * refreshed.
 */
package com.MC.Br.un.in.ho;

final class Audioplayer_1586362587_d79a6624be_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_1586362587_d79a6624be activity;
    final AudioItem item;
    
    Audioplayer_1586362587_d79a6624be_TrackInfoListener(final Audioplayer_1586362587_d79a6624be activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.hideProgress();
        activity.itemTitle = item.title;
        // A null TrackInfo blanks the three tags, so the dialog still opens, showing only the
        // title and the path.
        if (trackInfo != null) 
        {
            activity.artist = trackInfo.artist;
            activity.album = trackInfo.album;
            activity.year = trackInfo.year;
        } else {
            activity.artist = "";
            activity.album = "";
            activity.year = "";
        }
        activity.extra = "";
        activity.itemPath = item.uri;
        activity.updateTrackInfo();
        activity.infoLoaded = true;
        activity.refreshControls();
        activity.showDialog(2);
    }
}
