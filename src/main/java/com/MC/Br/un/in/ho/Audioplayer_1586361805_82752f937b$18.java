package com.MC.Br.un.in.ho;

/**
 * Used when no metadata is available: only the item's file name and uri are kept, and the other
 * info fields are cleared.
 */
final class Audioplayer_1586361805_82752f937b$18 implements Runnable
{
  final Audioplayer_1586361805_82752f937b this$0;
  final AudioItem val$item;

  Audioplayer_1586361805_82752f937b$18(Audioplayer_1586361805_82752f937b audioPlayer,
      AudioItem item) {
    this$0 = audioPlayer;
    val$item = item;
  }
  
  /** Executes the UI operation... */
  @Override
  public final void run() {
    
    // ...dismisses the progress dialog...
    this$0.removeDialog(3);

    this$0.hideProgress();
    
    this$0.refreshControls();

    // ...keeps only the item's own data...
    this$0.infoFileName = val$item.fileName;
    // Cleared so that values from a previous track do not show.
    this$0.infoTitle = "";
        
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
        
    this$0.infoAlbumArtist = "";
        
    this$0.infoUri = val$item.uri;
      
    this$0.updateTrackInfo();
      
    // ...and shows the metadata dialog
    this$0.infoUpdated = true;
    this$0.showDialog(2);
  }
}
