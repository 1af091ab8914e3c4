package com.MC.Br.un.in.ho;

/**
 * Applies the same player updates as AudioPlayerTrackInfoCallback when no track info is used.
 * Artist, album, genre and subtitle are always cleared to empty strings.
 */
final class AudioPlayerTrackDialogRunnable implements Runnable
{
	/**
	 * The track.
	 */
	final AudioItem item;

	/**
	 * The player.
	 */
	final Audioplayer_1586366019_c275f03249 audioPlayer;

	/**
	 * Creates an instance of {@link AudioPlayerTrackDialogRunnable}.
	 *
	 * @param audioPlayer the player.
	 * @param audioItem the track.
	 */
	AudioPlayerTrackDialogRunnable(Audioplayer_1586366019_c275f03249 audioPlayer, AudioItem audioItem)
	{
		this.audioPlayer = audioPlayer;
		this.item = audioItem;

	} // AudioPlayerTrackDialogRunnable

	@Override
	public final void run()
	{
		audioPlayer.removeDialog(3);
		audioPlayer.hideProgress();
		audioPlayer.refreshControls();

		audioPlayer.trackTitle = item.title;
		audioPlayer.artist = "";
		audioPlayer.album = "";
		audioPlayer.genre = "";
		audioPlayer.subtitle = "";
		audioPlayer.trackUri = item.uri;
		audioPlayer.updateTrackInfo();
		audioPlayer.hasTrackInfo = true;
		// The dialog is shown last, after every field has been set.
		audioPlayer.showDialog(2);

	} // run
}
