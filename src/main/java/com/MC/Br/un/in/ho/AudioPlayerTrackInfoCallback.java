package com.MC.Br.un.in.ho;

final class AudioPlayerTrackInfoCallback implements TrackInfoListener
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
	 * Creates an instance of {@link AudioPlayerTrackInfoCallback}.
	 *
	 * @param audioPlayer the player.
	 * @param audioItem the track.
	 */
	AudioPlayerTrackInfoCallback(Audioplayer_1586366019_c275f03249 audioPlayer, AudioItem audioItem)
	{
		this.audioPlayer = audioPlayer;
		this.item = audioItem;

	} // AudioPlayerTrackInfoCallback

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audioPlayer.removeDialog(3);
		audioPlayer.hideProgress();
		audioPlayer.trackTitle = item.title;

		// A null trackInfo clears artist, album and genre to empty strings, so values from a
		// previous track are not kept.
		if (trackInfo != null)
		{
			audioPlayer.artist = trackInfo.artist;
			audioPlayer.album = trackInfo.album;
			audioPlayer.genre = trackInfo.genre;

		} // if
		else
		{
			audioPlayer.artist = "";
			audioPlayer.album = "";
			audioPlayer.genre = "";

		} // if

		// The subtitle is always cleared, whether or not track info arrived.
		audioPlayer.subtitle = "";
		audioPlayer.trackUri = item.uri;
		audioPlayer.updateTrackInfo();
		audioPlayer.hasTrackInfo = true;
		audioPlayer.refreshControls();
		// All fields are set before showDialog(2), so the dialog appears only once the player
		// holds this track's values.
		audioPlayer.showDialog(2);

	} // onTrackInfo

} // AudioPlayerTrackInfoCallback
