/*
 * Passes track-load outcomes for one captured AudioItem back to the activity: results go to
 * onTrackLoaded, and errors only record a message.
 */
package com.MC.Br.un.in.ho;

final class Audioplayer_1586361412_0b86f290a0_LoadListener implements TrackLoader.LoadListener {
    final Audioplayer_1586361412_0b86f290a0 outer;
    final AudioItem audioItem;

    Audioplayer_1586361412_0b86f290a0_LoadListener(Audioplayer_1586361412_0b86f290a0 activity, AudioItem item) {
        this.outer = activity;
        this.audioItem = item;
    }

    @Override
    public final void onLoadResult(LoadResult loadResult) {
        this.outer.onTrackLoaded(this.audioItem, loadResult);
    }

    @Override
    public final void onLoadError(String message, int code) {
        // Only connection and status errors are stored in errorMessage; any other code is ignored
        // and leaves the previous message in place.
        if (code == TrackLoader.ERROR_CONNECTION || code == TrackLoader.ERROR_STATUS) {
            this.outer.errorMessage = message;
        }
    }
}
