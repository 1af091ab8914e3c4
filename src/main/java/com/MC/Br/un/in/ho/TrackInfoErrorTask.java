/*
 * A Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained;
 * it does not hide progress.
 */
package com.MC.Br.un.in.ho;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1586361536_9db9d7cedc owner;

    TrackInfoErrorTask(Audioplayer_1586361536_9db9d7cedc owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
