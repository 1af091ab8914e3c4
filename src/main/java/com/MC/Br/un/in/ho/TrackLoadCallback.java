package com.MC.Br.un.in.ho;

/**
 * Forwards load results to the player. Only codes -3 and -1 store the error text on the
 * owner; other codes are dropped.
 */
final class TrackLoadCallback implements TrackLoader.LoadListener {
    final Audioplayer_1586361536_9db9d7cedc owner;
    final AudioItem item;

    TrackLoadCallback(Audioplayer_1586361536_9db9d7cedc owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoadResult(LoadResult result) {
        this.owner.onTrackLoaded(this.item, result);
    }

    @Override
    public final void onLoadError(String error, int errorCode) {
        if (errorCode == TrackLoader.ERROR_CONNECTION || errorCode == TrackLoader.ERROR_STATUS) {
            this.owner.errorMessage = error;
        }
    }
}
