/*
 * A Runnable that removes the activity's dialog 3 and shows a long toast saying the track info
 * could not be obtained.
 */
package com.MC.Br.un.in.ho;

import android.widget.Toast;

final class Audioplayer_1586362213_38bb3aba67_InfoErrorTask implements Runnable {
	final Audioplayer_1586362213_38bb3aba67 activity;

	Audioplayer_1586362213_38bb3aba67_InfoErrorTask(Audioplayer_1586362213_38bb3aba67 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
