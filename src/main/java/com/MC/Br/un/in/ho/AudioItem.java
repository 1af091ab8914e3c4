package com.MC.Br.un.in.ho;

/**
 * One track of a playlist. uri is the track's address; fileName is its last path segment.
 */
public class AudioItem
{
	public String title;
	public String description;
	public String fileName;
	public String uri;
	/** "stream" for a live stream, whose tags can't be read. */
	public String trackType;
	/** Milliseconds as MediaMetadataRetriever gives them, noted when the track's tags are read. */
	public String duration;
}
