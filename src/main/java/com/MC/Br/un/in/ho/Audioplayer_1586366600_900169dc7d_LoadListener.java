/*
 * Passes a track-load result for one AudioItem back to its owning player through onTrackLoaded,
 * tagged with that item.
 */
package com.MC.Br.un.in.ho;

final class Audioplayer_1586366600_900169dc7d_LoadListener implements TrackLoader.LoadListener {
    
    final Audioplayer_1586366600_900169dc7d owner;
    final AudioItem item;
    
    Audioplayer_1586366600_900169dc7d_LoadListener(final Audioplayer_1586366600_900169dc7d owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onLoadResult(final LoadResult loadResult) {
        this.owner.onTrackLoaded(this.item, loadResult);
    }
    
    @Override
    public final void onLoadError(final String message, final int code) {
        // Only connection and status errors store their message on the owner's loadMessage; other
        // codes are ignored.
        if (code == TrackLoader.ERROR_CONNECTION || code == TrackLoader.ERROR_STATUS) {
            this.owner.loadMessage = message;
        }
    }
}
