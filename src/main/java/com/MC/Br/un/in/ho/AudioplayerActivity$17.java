package com.MC.Br.un.in.ho;

/**
 * Removes dialog 3, fills the activity's info fields and shows dialog 2.
 */
final class AudioplayerActivity$17 implements TrackInfoListener
{
   final AudioplayerActivity this$0;
   final AudioItem item;
   
   AudioplayerActivity$17(AudioplayerActivity activity,AudioItem audioitem)
   {
      this$0=activity;
      item=audioitem;
   }
   
   @Override
   final public void onTrackInfo(TrackInfo trackInfo)
   {
      this$0.removeDialog(3);
      this$0.hideProgress();
      this$0.infoTitle=item.title;
      // A null trackInfo still shows the dialog with artist, album and year blank. Title and
      // location always come from the item.
      if(trackInfo!=null)
      {
         this$0.infoArtist=trackInfo.artist;
         this$0.infoAlbum=trackInfo.album;
         this$0.infoYear=trackInfo.year;
      }
      else
      {
         this$0.infoArtist= "";
         this$0.infoAlbum= "";
         this$0.infoYear= "";
      }
      // The comment field is always blank here.
      this$0.infoComment= "";
      this$0.infoLocation=item.uri;
      this$0.updateTrackInfo();
      this$0.showingInfo=true;
      this$0.refreshControls();
      this$0.showDialog(2);
   }
}
