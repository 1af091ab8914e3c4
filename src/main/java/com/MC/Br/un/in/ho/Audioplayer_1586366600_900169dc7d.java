/*
 * The AudioplayerActivity screen with its playlist hooks inherited. Only the callbacks change
 * here, each a helper class of its own that writes back into the fields below and into the
 * inherited info fields.
 */
package com.MC.Br.un.in.ho;

/**
 * The player under its own name: AudioplayerActivity's playlist service and arrays, with its own
 * callbacks and fields.
 */
public class Audioplayer_1586366600_900169dc7d extends AudioplayerActivity
{
	/**
	 * The load listener sets this only for connection (-3) and status (-1) errors; for anything
	 * else it stays null.
	 */
	String loadMessage;
	String infoUrl;
	boolean trackInfoRequested;

	@Override
	protected TrackLoader.LoadListener newLoadListener(AudioItem item){return new Audioplayer_1586366600_900169dc7d_LoadListener(this,item);}
	@Override
	protected TrackInfoListener newTrackInfoListener(AudioItem item){return new Audioplayer_1586366600_900169dc7d_TrackInfoListener(this,item);}
	@Override
	protected Runnable newStreamInfoTask(AudioItem item){return new Audioplayer_1586366600_900169dc7d_StreamInfoTask(this,item);}
	@Override
	protected Runnable newInfoErrorTask(){return new Audioplayer_1586366600_900169dc7d_InfoErrorTask(this);}
	@Override
	protected String getLoadError(){return loadMessage;}
	@Override
	protected String[] infoFields(){return new String[]{infoTitle,infoArtist,infoAlbum,infoYear,infoComment,infoUrl};}
	@Override
	protected boolean isInfoShown(){return trackInfoRequested;}
}
