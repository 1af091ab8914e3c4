/*
 * Passes a track loader's callbacks for one track on to the activity. A result goes to
 * onTrackLoaded together with the track this listener was built for, and for the matched error
 * codes the message is stored on the activity.
 */
package com.MC.Br.un.in.ho;

final class Audioplayer_1586363078_ea8692867c_LoadListener
implements TrackLoader.LoadListener {
    final Audioplayer_1586363078_ea8692867c activity;
    final AudioItem track;

    Audioplayer_1586363078_ea8692867c_LoadListener(Audioplayer_1586363078_ea8692867c activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onLoadResult(LoadResult loadResult) {
        this.activity.onTrackLoaded(this.track, loadResult);
    }

    /**
     * Only codes -1 and -3 record the message; every other code is ignored.
     */
    @Override
    public final void onLoadError(String message, int errorCode) {
        switch (errorCode) {
            case TrackLoader.ERROR_STATUS: {
                // falls through
            }
            case TrackLoader.ERROR_CONNECTION: {
                // Only the message is kept; the error code is dropped, and the activity is not
                // called here.
                this.activity.errorMessage = message;
                break;
            }
        }
    }
}
