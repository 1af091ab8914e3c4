/*
 * Builds a progress bar above a track list in code, listens for its playlist service's broadcasts
 * and asks that service to LOAD the file named after the screen's class. A NOT_LOADED answer leads
 * to an EXPAND request and a later EXPANDED answer, after which the list shows the service's
 * current playlist. A tap shows the progress bar, which also disables the list, until the load
 * listener calls onTrackLoaded. A long press shows dialog 3 while a worker thread reads the tags
 * and posts the result to the main thread, where a listener fills the info fields and shows dialog
 * 2.
 */
package com.MC.Br.un.in.ho;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The player screen, and the screen of AudioplayerPlaylistManager. It shows its playlist service's
 * playlist (LOAD, else EXPAND from its arrays and save), loads a tapped track with TrackLoader and
 * plays it through AudioService, and shows a long-pressed track's tags in dialog 2. Each
 * Audioplayer_<id> screen extends it with its own service, arrays, fields and callbacks (the hooks).
 */
public class AudioplayerActivity extends Activity
{
	/**
	 * Written by AudioplayerLoadListener, and shown by onTrackLoaded through getLoadError when a
	 * load fails.
	 */
	String loadErrorText;
	/**
	 * Filled on the main thread by the track info listener or the stream task just before dialog 2
	 * is shown; infoFields reads them in this order.
	 */
	String infoTitle,infoArtist,infoAlbum,infoYear,infoComment,infoLocation;
	boolean showingInfo;

	private final Handler handler=new Handler(Looper.getMainLooper());
	/**
	 * Kept in the same order as the titles adapter, so a list position picks its track.
	 */
	private final List<AudioItem> tracks=new ArrayList<>();
	private ArrayAdapter<String> titles;
	private ListView trackList;
	private ProgressBar progress;
	private AlertDialog infoDialog;
	private BroadcastReceiver playlistReceiver;

	protected String playlistPrefix(){return AudioplayerPlaylistManager.getActionPrefix();}
	protected Class<?> playlistService(){return AudioplayerPlaylistManager.class;}
	protected Intent createLoadIntent(String filename){return AudioplayerPlaylistManager.createLoadIntent(this,filename);}
	protected Playlist getCurrentPlaylist(){return AudioplayerPlaylistManager.getLoadedPlaylist();}
	protected void setCurrentPlaylist(Playlist playlist){AudioplayerPlaylistManager.setLoadedPlaylist(playlist);}
	protected int[] trackArrays()
	{
		return new int[]{R.array.AudioplayerActivity_files,R.array.AudioplayerActivity_titles,
			R.array.AudioplayerActivity_descriptions,R.array.AudioplayerActivity_track_types};
	}
	protected TrackLoader.LoadListener newLoadListener(AudioItem item){return new AudioplayerLoadListener(this,item);}
	protected TrackInfoListener newTrackInfoListener(AudioItem item){return new AudioplayerTrackInfoListener(this,item);}
	protected Runnable newStreamInfoTask(AudioItem item){return new AudioplayerStreamInfoTask(this,item);}
	protected Runnable newInfoErrorTask(){return new AudioplayerInfoErrorTask(this);}
	protected String getLoadError(){return loadErrorText;}
	protected String[] infoFields(){return new String[]{infoTitle,infoArtist,infoAlbum,infoYear,infoComment,infoLocation};}
	protected boolean isInfoShown(){return showingInfo;}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LinearLayout layout=new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		progress=new ProgressBar(this);
		progress.setIndeterminate(true);
		progress.setVisibility(View.GONE);
		layout.addView(progress);
		titles=new ArrayAdapter<>(this,android.R.layout.simple_list_item_1);
		trackList=new ListView(this);
		trackList.setAdapter(titles);
		trackList.setOnItemClickListener((parent,view,position,id)->loadTrack(tracks.get(position)));
		trackList.setOnItemLongClickListener((parent,view,position,id)->
		{
			showTrackInfo(tracks.get(position));
			return true;
		});
		layout.addView(trackList,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1f));
		setContentView(layout);

		playlistReceiver=new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context,Intent intent)
			{
				onPlaylistBroadcast(intent.getAction());
			}
		};
		IntentFilter filter=new IntentFilter();
		// Actions are built from the subclass prefix, so each screen hears only its own service;
		// CATEGORY_DEFAULT lets the filter match broadcasts sent with that category.
		filter.addAction(playlistPrefix()+"broadcast.PLAYLIST_LOADED");
		filter.addAction(playlistPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(playlistPrefix()+"broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver,filter);
		// Started only after the receiver is registered, so the answer cannot arrive before
		// anything listens.
		startService(createLoadIntent(playlistFileName()));
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	private String playlistFileName()
	{
		// For Audioplayer_1586361412_0b86f290a0 this gives
		// Audioplayer_1586361412_0b86f290a0.playlist; the LOAD and EXPAND requests use the same
		// name.
		return getClass().getSimpleName()+".playlist";
	}

	/**
	 * LOADED and EXPANDED show the service's playlist; NOT_LOADED makes a new one with the screen's
	 * id and name the service's current playlist and has the service expand it from the screen's
	 * arrays and save it.
	 */
	private void onPlaylistBroadcast(String action)
	{
		if((playlistPrefix()+"broadcast.PLAYLIST_NOT_LOADED").equals(action))
		{
			String id=getClass().getSimpleName();
			// The screen needs a string resource named after its class for the playlist name;
			// without one getIdentifier gives 0 and getString then throws.
			setCurrentPlaylist(new Playlist(id,getString(getResources().getIdentifier(id,"string",getPackageName()))));
			int[] arrays=trackArrays();
			Intent expand=new Intent(playlistPrefix()+"action.EXPAND",null,this,playlistService());
			expand.putExtra(AudioplayerPlaylistManager.P_FILES_RES_ID,arrays[0]);
			expand.putExtra(AudioplayerPlaylistManager.P_TITLES_RES_ID,arrays[1]);
			expand.putExtra(AudioplayerPlaylistManager.P_DESCRIPTIONS_RES_ID,arrays[2]);
			expand.putExtra(AudioplayerPlaylistManager.P_TRACK_TYPES_RES_ID,arrays[3]);
			expand.putExtra(AudioplayerPlaylistManager.P_FILENAME,playlistFileName());
			expand.putExtra(AudioplayerPlaylistManager.P_SAVE_AFTER_EXPANDING,true);
			startService(expand);
		}
		else
			showPlaylist(getCurrentPlaylist());
	}

	private void showPlaylist(Playlist playlist)
	{
		if(playlist==null)
			return;
		tracks.clear();
		tracks.addAll(playlist.tracks);
		titles.clear();
		for(AudioItem item:tracks)
			titles.add(item.title);
	}

	private void loadTrack(AudioItem item)
	{
		progress.setVisibility(View.VISIBLE);
		refreshControls();
		new TrackLoader(item.uri,newLoadListener(item)).start();
	}

	/**
	 * A good result plays the track through AudioService; a failed one shows the kept error text.
	 */
	void onTrackLoaded(AudioItem item,LoadResult result)
	{
		hideProgress();
		// The address played is the one the result carries, not item.uri.
		if(!result.failed)
		{
			Intent play=new Intent(this,AudioService.class);
			play.putExtra(AudioService.EXTRA_URI,result.uri);
			play.putExtra(AudioService.EXTRA_TITLE,item.title);
			Playlist playlist=getCurrentPlaylist();
			if(playlist!=null)
				play.putExtra(AudioService.EXTRA_PLAYLIST_ID,playlist.id);
			startService(play);
		}
		else
			Toast.makeText(this,getLoadError(),Toast.LENGTH_LONG).show();
		refreshControls();
	}

	void hideProgress()
	{
		progress.setVisibility(View.GONE);
	}

	/**
	 * Shows the info fields in dialog 2 when it exists; onCreateDialog shows them when it doesn't.
	 */
	void updateTrackInfo()
	{
		// onCreateDialog runs only the first time dialog 2 is shown, so later shows would keep the
		// old text without this.
		if(infoDialog!=null)
			infoDialog.setMessage(infoText());
	}

	/**
	 * The track list takes taps again once no track is loading.
	 */
	void refreshControls()
	{
		// Enabled exactly when the progress bar is hidden, so loadTrack, which shows the bar
		// first, blocks a second tap until onTrackLoaded hides it.
		trackList.setEnabled(progress.getVisibility()!=View.VISIBLE);
	}

	/**
	 * Dialog 3, then the track's tags on a worker thread, or the stream task for a live stream.
	 */
	private void showTrackInfo(AudioItem item)
	{
		// Dialog 3 cannot be cancelled; the info listener or the stream or error task removes it.
		showDialog(3);
		if("stream".equals(item.trackType))
			handler.post(newStreamInfoTask(item));
		else
			new Thread(()->readTrackInfo(item),"TrackInfo").start();
	}

	private void readTrackInfo(AudioItem item)
	{
		MediaMetadataRetriever retriever=new MediaMetadataRetriever();
		try
		{
			// The map form of setDataSource takes network addresses; an empty map sends no extra
			// headers.
			retriever.setDataSource(item.uri,new HashMap<String,String>());
			TrackInfo read=new TrackInfo();
			read.title=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			read.artist=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			read.album=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			read.year=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			read.genre=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			item.duration=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// If none of the five tags is present the listener gets null; a file carrying only a
			// duration, for example, counts as untagged.
			boolean tagged=read.title!=null || read.artist!=null || read.album!=null || read.year!=null || read.genre!=null;
			TrackInfo trackInfo=tagged?read:null;
			handler.post(()->newTrackInfoListener(item).onTrackInfo(trackInfo));
		}
		catch(RuntimeException e)
		{
			// A failing setDataSource or extraction posts the error task in place of the listener.
			handler.post(newInfoErrorTask());
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch(IOException e)
			{
				// Nothing is left to free.
			}
		}
	}

	private String infoText()
	{
		StringBuilder text=new StringBuilder();
		// Joins the fields with line breaks, a null field as an empty line: title "Song", artist
		// null and album "Disc" give "Song", an empty line, then "Disc".
		for(String field:infoFields())
		{
			if(text.length()>0)
				text.append('\n');
			text.append(field==null?"":field);
		}
		return text.toString();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if(id==3)
		{
			ProgressDialog dialog=new ProgressDialog(this);
			dialog.setIndeterminate(true);
			// Not cancellable, so it stays until removeDialog(3), which also makes the next
			// showDialog(3) build a fresh one.
			dialog.setCancelable(false);
			return dialog;
		}
		if(id==2)
		{
			// Built once and kept in infoDialog, so updateTrackInfo can change its message before
			// later shows; it takes the activity's title.
			infoDialog=new AlertDialog.Builder(this).setTitle(getTitle()).setMessage(infoText())
				.setPositiveButton(android.R.string.ok,null).create();
			return infoDialog;
		}
		return super.onCreateDialog(id);
	}
}
