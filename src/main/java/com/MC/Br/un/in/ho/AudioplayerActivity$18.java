package com.MC.Br.un.in.ho;

/**
 * Shows dialog 2 with only title and location taken from the item. All other info fields are
 * blank.
 */
final class AudioplayerActivity$18 implements Runnable
{
   final AudioplayerActivity this$0;
   final AudioItem item;
   
   AudioplayerActivity$18(AudioplayerActivity activity,AudioItem audioitem)
   {
      this$0=activity;
      item=audioitem;
   }
   
   @Override
   final public void run()
   {
      this$0.removeDialog(3);
      this$0.hideProgress();
      this$0.refreshControls();
      this$0.infoTitle=item.title;
      this$0.infoArtist= "";
      this$0.infoAlbum= "";
      this$0.infoYear= "";
      this$0.infoComment= "";
      this$0.infoLocation=item.uri;
      this$0.updateTrackInfo();
      this$0.showingInfo=true;
      this$0.showDialog(2);
   }
}
