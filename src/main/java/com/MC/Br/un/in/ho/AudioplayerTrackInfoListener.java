/*
 * Callback that shows track details once tag lookup finishes. It copies artist, album and year
 * from the TrackInfo, takes the title and location from the item, removes dialog 3 and shows
 * dialog 2.
 */
package com.MC.Br.un.in.ho;

final class AudioplayerTrackInfoListener implements TrackInfoListener
{
   final AudioplayerActivity activity;
   final AudioItem item;
   
   AudioplayerTrackInfoListener(AudioplayerActivity activity,AudioItem item)
   {
      this.activity = activity;
      this.item=item;
   }
   
   @Override
   final public void onTrackInfo(TrackInfo trackInfo)
   {
      activity.removeDialog(3);
      activity.hideProgress();
      activity.infoTitle=item.title;
      // A null TrackInfo still opens the dialog, with empty artist, album and year fields.
      if(trackInfo!=null)
      {
         activity.infoArtist=trackInfo.artist;
         activity.infoAlbum=trackInfo.album;
         activity.infoYear=trackInfo.year;
      }
      else
      {
         activity.infoArtist= "";
         activity.infoAlbum= "";
         activity.infoYear= "";
      }
      activity.infoComment= "";
      activity.infoLocation=item.uri;
      activity.updateTrackInfo();
      activity.showingInfo=true;
      activity.refreshControls();
      activity.showDialog(2);
   }
}
