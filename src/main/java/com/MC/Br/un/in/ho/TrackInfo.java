package com.MC.Br.un.in.ho;

/**
 * A track's tags as MediaMetadataRetriever reads them; a tag the track lacks is null.
 */
public class TrackInfo
{
	public String title;
	public String artist;
	public String album;
	public String year;
	public String genre;
}
