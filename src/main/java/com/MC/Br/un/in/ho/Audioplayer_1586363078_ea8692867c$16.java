package com.MC.Br.un.in.ho;

final class Audioplayer_1586363078_ea8692867c$16
implements TrackLoader.LoadListener {
    final Audioplayer_1586363078_ea8692867c activity;
    final AudioItem track;

    Audioplayer_1586363078_ea8692867c$16(Audioplayer_1586363078_ea8692867c aactivity, AudioItem atrack) {
        this.activity = aactivity;
        this.track = atrack;
    }

    @Override
    public final void onLoadResult(LoadResult aloadresult) {
        // Hands the result to the activity along with the track it was requested for.
        this.activity.onTrackLoaded(this.track, aloadresult);
    }

    /**
     * Only codes -1 and -3 record the failing url; every other code is ignored.
     */
    @Override
    public final void onLoadError(String aurl, int aerrorcode) {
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
