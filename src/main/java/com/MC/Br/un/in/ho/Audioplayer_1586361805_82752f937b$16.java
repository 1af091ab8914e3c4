package com.MC.Br.un.in.ho;

/**
 * Each instance is bound to one item, which is passed back along with every load result.
 */
final class Audioplayer_1586361805_82752f937b$16 implements TrackLoader.LoadListener 
{
  final Audioplayer_1586361805_82752f937b this$0;
  final AudioItem val$item;

  Audioplayer_1586361805_82752f937b$16(Audioplayer_1586361805_82752f937b audioPlayer,
      AudioItem item) {
    this$0 = audioPlayer;
    val$item = item;
  }
  
  /**
  Handles the loaded track info.
  @param result the load operation result
  */
  @Override
  public final void onLoadResult(LoadResult result) {
    
    this$0.onTrackLoaded(
      val$item,     // item referencing track loaded
      result);      // load operation result
  }
  
  
  /**
  Handles load errors.
  @param description a description of the error
  @param errorCode an error code
  */
  @Override
  public final void onLoadError(String description, int errorCode) {
    
    // only these error codes keep their description
    if (errorCode == -3 || errorCode == -1) {
      // Other error codes leave lastErrorMessage unchanged, so an earlier message survives.
      this$0.lastErrorMessage = description;
    }
  }
}
