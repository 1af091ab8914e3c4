package com.MC.Br.un.in.ho;

import android.widget.Toast;

/**
 * Changes no info fields and shows no metadata dialog, only a long toast.
 */
final class Audioplayer_1586361805_82752f937b_InfoErrorTask implements Runnable
{
  final Audioplayer_1586361805_82752f937b activity;

  Audioplayer_1586361805_82752f937b_InfoErrorTask(Audioplayer_1586361805_82752f937b activity) {
    this.activity = activity;
  }

  /** Executes the UI operation... */
  @Override
  public final void run() {
    
    // ...dismisses the progress dialog...
    activity.removeDialog(3);
    
    // ...and notifies the user
    Toast.makeText(activity,
                   R.string.unable_to_get_track_info,
                   Toast.LENGTH_LONG).show();
  }
}
