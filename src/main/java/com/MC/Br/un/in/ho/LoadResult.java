package com.MC.Br.un.in.ho;

/**
 * What TrackLoader found for a track: the address to play (after redirects) and whether the load
 * failed.
 */
public class LoadResult
{
	public final String uri;
	public final boolean failed;

	public LoadResult(String uri,boolean failed)
	{
		this.uri=uri;
		this.failed=failed;
	}
}
