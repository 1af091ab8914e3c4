/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be retrieved, for the
 * given activity.
 */
package com.MC.Br.un.in.ho;

import android.widget.Toast;

final class Audioplayer_1586361412_0b86f290a0_InfoErrorTask implements Runnable {
    final Audioplayer_1586361412_0b86f290a0 outer;

    Audioplayer_1586361412_0b86f290a0_InfoErrorTask(Audioplayer_1586361412_0b86f290a0 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Toast.makeText needs a thread with a Looper, normally the main thread.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
