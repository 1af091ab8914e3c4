/*
 * Runnable that fills the activity's info fields for a stream. The title and location come from
 * the item, and artist, album, year and comment are cleared. It then removes dialog 3, hides
 * progress, updates the track info and shows dialog 2.
 */
package com.MC.Br.un.in.ho;

final class AudioplayerStreamInfoTask implements Runnable
{
   final AudioplayerActivity activity;
   final AudioItem item;
   
   AudioplayerStreamInfoTask(AudioplayerActivity activity,AudioItem item)
   {
      this.activity = activity;
      this.item=item;
   }
   
   @Override
   final public void run()
   {
      activity.removeDialog(3);
      activity.hideProgress();
      activity.refreshControls();
      activity.infoTitle=item.title;
      activity.infoArtist= "";
      activity.infoAlbum= "";
      activity.infoYear= "";
      activity.infoComment= "";
      activity.infoLocation=item.uri;
      activity.updateTrackInfo();
      activity.showingInfo=true;
      activity.showDialog(2);
   }
}
