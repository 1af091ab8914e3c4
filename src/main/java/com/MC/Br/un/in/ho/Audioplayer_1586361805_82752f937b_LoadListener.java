package com.MC.Br.un.in.ho;

/**
 * Each instance is bound to one item, which is passed back along with every load result.
 */
final class Audioplayer_1586361805_82752f937b_LoadListener implements TrackLoader.LoadListener 
{
  final Audioplayer_1586361805_82752f937b activity;
  final AudioItem item;

  Audioplayer_1586361805_82752f937b_LoadListener(Audioplayer_1586361805_82752f937b activity,
      AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  /**
  Handles the loaded track info.
  @param result the load operation result
  */
  @Override
  public final void onLoadResult(LoadResult result) {
    
    activity.onTrackLoaded(
      item,     // item referencing track loaded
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
    if (errorCode == TrackLoader.ERROR_CONNECTION || errorCode == TrackLoader.ERROR_STATUS) {
      // Other error codes leave lastErrorMessage unchanged, so an earlier message survives.
      activity.lastErrorMessage = description;
    }
  }
}
