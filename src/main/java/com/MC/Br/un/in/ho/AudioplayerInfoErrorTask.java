/*
 * Posted to the main thread when reading a track's tags fails: it removes progress dialog 3 and
 * shows a long toast saying so.
 */
package com.MC.Br.un.in.ho;

import android.widget.Toast;

final class AudioplayerInfoErrorTask implements Runnable
{
   final AudioplayerActivity activity;
   
   AudioplayerInfoErrorTask(AudioplayerActivity activity)
   {
      this.activity = activity;
   }
   
   @Override
   final public void run()
   {
      activity.removeDialog(3);
      Toast.makeText(activity,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
   }
}
