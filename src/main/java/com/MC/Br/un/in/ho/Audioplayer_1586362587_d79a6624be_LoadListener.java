/*
 * Passes TrackLoader callbacks for one AudioItem to the activity. Results go to onTrackLoaded
 * together with that item, while errors only store their message in the activity's errorMessage.
 */
package com.MC.Br.un.in.ho;

final class Audioplayer_1586362587_d79a6624be_LoadListener implements TrackLoader.LoadListener {
    final Audioplayer_1586362587_d79a6624be activity;
    final AudioItem item;
    
    Audioplayer_1586362587_d79a6624be_LoadListener(final Audioplayer_1586362587_d79a6624be activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoadError(final String message, final int code) {
        // Only connection and status errors are recorded. Any other code leaves errorMessage as it
        // was.
        if (code == TrackLoader.ERROR_CONNECTION || code == TrackLoader.ERROR_STATUS) {
            activity.errorMessage = message;
        }
    }

    @Override
    public final void onLoadResult(final LoadResult result) {
        activity.onTrackLoaded(item, result);
    }
}
