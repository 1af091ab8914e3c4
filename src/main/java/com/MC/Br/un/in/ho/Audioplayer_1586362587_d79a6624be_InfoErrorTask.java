/*
 * A Runnable that reports a failed track-info lookup on the given activity. It removes that
 * activity's dialog 3, then shows a long toast saying track info could not be obtained.
 */
package com.MC.Br.un.in.ho;

import android.widget.Toast;

final class Audioplayer_1586362587_d79a6624be_InfoErrorTask implements Runnable {
    final Audioplayer_1586362587_d79a6624be activity;
    
    Audioplayer_1586362587_d79a6624be_InfoErrorTask(final Audioplayer_1586362587_d79a6624be activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
