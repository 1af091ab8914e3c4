package com.MC.Br.un.in.ho;

/**
 * Called when information is available about a track.
 */
final class AudioPlayerTrackListener implements TrackLoader.LoadListener
{
	/**
	 * The player.
	 */
	final Audioplayer_1586366019_c275f03249 audioPlayer;

	/**
	 * The track.
	 */
	final AudioItem item;

	/**
	 * Creates an instance of {@link AudioPlayerTrackListener}.
	 *
	 * @param audioPlayer the player.
	 * @param audioItem the track.
	 */
	AudioPlayerTrackListener(Audioplayer_1586366019_c275f03249 audioPlayer, AudioItem audioItem)
	{
		this.audioPlayer = audioPlayer;
		this.item = audioItem;

	} // AudioPlayerTrackListener

	@Override
	public final void onLoadResult(LoadResult result) {
		audioPlayer.onTrackLoaded(item, result);
	} // onLoadResult

	@Override
	public final void onLoadError(String message, int errorCode)
	{
		// Only codes -3 and -1 store the message on the player. Any other code is ignored.
		if (errorCode == TrackLoader.ERROR_CONNECTION || errorCode == TrackLoader.ERROR_STATUS)
			audioPlayer.errorMessage = message;

	} // onLoadError

} // AudioPlayerTrackListener
