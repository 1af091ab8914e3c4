package com.MC.Br.un.in.ho;

import android.widget.Toast;

final class AudioPlayerTrackErrorRunnable implements Runnable
{
	/**
	 * The player.
	 */
	final Audioplayer_1586366019_c275f03249 audioPlayer;
	/**
	 * Creates an instance of {@link AudioPlayerTrackErrorRunnable}.
	 *
	 * @param audioPlayer the player.
	 */

	AudioPlayerTrackErrorRunnable(Audioplayer_1586366019_c275f03249 audioPlayer)
	{
		this.audioPlayer = audioPlayer;

	} // AudioPlayerTrackErrorRunnable

	@Override
	public final void run()
	{
		audioPlayer.removeDialog(3);
		// The player serves as the Context for the toast, and the text comes from a string
		// resource.
		Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	} // run

} // AudioPlayerTrackErrorRunnable
