package com.MC.Br.un.in.ho;

/**
 * Used when no metadata is available: only the item's file name and uri are kept, and the other
 * info fields are cleared.
 */
final class Audioplayer_1586361805_82752f937b_StreamInfoTask implements Runnable
{
  final Audioplayer_1586361805_82752f937b activity;
  final AudioItem item;

  Audioplayer_1586361805_82752f937b_StreamInfoTask(Audioplayer_1586361805_82752f937b activity,
      AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  /** Executes the UI operation... */
  @Override
  public final void run() {
    
    // ...dismisses the progress dialog...
    activity.removeDialog(3);

    activity.hideProgress();
    
    activity.refreshControls();

    // ...keeps only the item's own data...
    activity.infoFileName = item.fileName;
    // Cleared so that values from a previous track do not show.
    activity.infoTitle = "";
        
    activity.infoArtist = "";
    activity.infoAlbum = "";
        
    activity.infoAlbumArtist = "";
        
    activity.infoUri = item.uri;
      
    activity.updateTrackInfo();
      
    // ...and shows the metadata dialog
    activity.infoUpdated = true;
    activity.showDialog(2);
  }
}
