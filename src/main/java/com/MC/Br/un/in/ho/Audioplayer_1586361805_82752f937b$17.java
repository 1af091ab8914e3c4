package com.MC.Br.un.in.ho;

final class Audioplayer_1586361805_82752f937b$17 implements TrackInfoListener {
  final Audioplayer_1586361805_82752f937b this$0;
  final AudioItem val$item;

  Audioplayer_1586361805_82752f937b$17(Audioplayer_1586361805_82752f937b audioPlayer,
      AudioItem item) {
    this$0 = audioPlayer;
    val$item = item;
  }

  /**
  Displays the track's metadata.
  @param trackInfo the metadata.
  */  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    
    this$0.removeDialog(3);
    
    this$0.hideProgress();
    // File name and uri always come from the item. Title, artist and album come from trackInfo, or
    // are empty when it is null.
    this$0.infoFileName = val$item.fileName;
        
    // get the track's metadata
    if (trackInfo != null) {    
      this$0.infoTitle = trackInfo.title;
      this$0.infoArtist = trackInfo.artist;      
      this$0.infoAlbum = trackInfo.album;
    } else {
      this$0.infoTitle = this$0.infoArtist = this$0.infoAlbum = "";
    }
      
    // The album artist is cleared whether or not trackInfo arrived.
    this$0.infoAlbumArtist = "";
    this$0.infoUri = val$item.uri;
      
    this$0.updateTrackInfo();
      
    // Marked updated before the dialog is shown.
    this$0.infoUpdated = true;
    this$0.refreshControls();
    
    // ...and show the metadata dialog
    this$0.showDialog(2);
  }
}
