package com.MC.Br.un.in.ho;

import android.widget.Toast;

/**
 * Changes no info fields and shows no metadata dialog, only a long toast.
 */
final class Audioplayer_1586361805_82752f937b$19 implements Runnable
{
  final Audioplayer_1586361805_82752f937b this$0;

  Audioplayer_1586361805_82752f937b$19(Audioplayer_1586361805_82752f937b audioPlayer) {
    this$0 = audioPlayer;
  }

  /** Executes the UI operation... */
  @Override
  public final void run() {
    
    // ...dismisses the progress dialog...
    this$0.removeDialog(3);
    
    // ...and notifies the user
    Toast.makeText(this$0,
                   R.string.unable_to_get_track_info,
                   Toast.LENGTH_LONG).show();
  }
}
