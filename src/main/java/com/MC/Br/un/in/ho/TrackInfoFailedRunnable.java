package com.MC.Br.un.in.ho;

import android.widget.Toast;

final class TrackInfoFailedRunnable
implements Runnable {
    final Audioplayer_1586363078_ea8692867c activity;

    TrackInfoFailedRunnable(Audioplayer_1586363078_ea8692867c activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is closed first so the toast is not hidden.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
