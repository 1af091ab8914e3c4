package com.MC.Br.un.in.ho;

final class TrackLoadCallback
implements TrackLoader.Listener {
    final Audioplayer_1586363078_ea8692867c activity;
    final AudioItem track;

    TrackLoadCallback(Audioplayer_1586363078_ea8692867c aactivity, AudioItem atrack) {
        this.activity = aactivity;
        this.track = atrack;
    }

    @Override
    public final void onLoaded(LoadResult aloadresult) {
        // Hands the result to the activity along with the track it was requested for.
        Audioplayer_1586363078_ea8692867c.access$3300(this.activity, this.track, aloadresult);
    }

    /**
     * Only codes -1 and -3 record the failing url; every other code is ignored.
     */
    @Override
    public final void onError(String aurl, int aerrorcode) {
        switch (aerrorcode) {
            case -1: {
                // falls through
            }
            case -3: {
                this.activity.errorUrl = aurl;
                break;
            }
        }
    }
}
