/*
 * The error counterpart of the info listener and the stream-info task, which also remove dialog 3
 * but then show dialog 2.
 */
package com.MC.Br.un.in.ho;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info could not be fetched.
 */
final class Audioplayer_1586366600_900169dc7d_InfoErrorTask implements Runnable {
    
    final Audioplayer_1586366600_900169dc7d owner;
    
    Audioplayer_1586366600_900169dc7d_InfoErrorTask(final Audioplayer_1586366600_900169dc7d owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // LENGTH_LONG keeps the message up for the longer of the two standard durations.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
