/*
 * Receives one AudioItem's metadata and copies it into the activity's info fields. It closes
 * dialog 3, hides progress, updates the info, refreshes the controls, and then shows dialog 2.
 */
package com.MC.Br.un.in.ho;

final class Audioplayer_1586361805_82752f937b_TrackInfoListener implements TrackInfoListener {
  final Audioplayer_1586361805_82752f937b activity;
  final AudioItem item;

  Audioplayer_1586361805_82752f937b_TrackInfoListener(Audioplayer_1586361805_82752f937b activity,
      AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  /**
  Displays the track's metadata.
  @param trackInfo the metadata.
  */  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    
    activity.removeDialog(3);
    
    activity.hideProgress();
    activity.infoFileName = item.fileName;
        
    // get the track's metadata
    if (trackInfo != null) {    
      activity.infoTitle = trackInfo.title;
      activity.infoArtist = trackInfo.artist;      
      activity.infoAlbum = trackInfo.album;
    } else {
      // With no metadata, all three fields are blanked so the dialog shows no values left over
      // from an earlier track.
      activity.infoTitle = activity.infoArtist = activity.infoAlbum = "";
    }
      
    // The album artist is always cleared, because TrackInfo's fields are not used for it here.
    activity.infoAlbumArtist = "";
    activity.infoUri = item.uri;
      
    activity.updateTrackInfo();
      
    activity.infoUpdated = true;
    activity.refreshControls();
    
    // ...and show the metadata dialog
    activity.showDialog(2);
  }
}
