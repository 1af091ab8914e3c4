/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, handling one
 * intent at a time, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus in a volatile field and also in private SharedPreferences, so other components
 * can check progress through the static is* helpers without an instance. The current playlist
 * lives in a static field shared with callers. A load sets it, an expand reads it and replaces it
 * with the expanded list, and a save writes out whatever it holds. Cancellation runs in
 * onStartCommand on the main thread and flags the loader or expander that the worker may be
 * running.
 */
package com.MC.Br.un.in.ho;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService
{
	/**
	 * Besides prefixing actions and broadcasts, this also names the SharedPreferences file that
	 * holds the status, so getStatus and saveStatus must keep using it.
	 */
	private static final String BASE_NAME="com.MC.Br.un.in.ho.Audioplayer_1586366600_900169dc7d.PlaylistManager";
	private static final String ACTION_PREFIX=BASE_NAME+".action.";
	private static final String A_LOAD=ACTION_PREFIX+"LOAD";
	private static final String A_EXPAND=ACTION_PREFIX+"EXPAND";
	private static final String A_SAVE=ACTION_PREFIX+"SAVE";
	private static final String A_CANCEL=ACTION_PREFIX+"CANCEL";
	
	private static final String BROADCAST_PREFIX=BASE_NAME+".broadcast.";	
	private static final String B_PLAYLIST_LOADED=BROADCAST_PREFIX+"PLAYLIST_LOADED";
	private static final String B_PLAYLIST_NOT_LOADED=BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	private static final String B_PLAYLIST_EXPANDED=BROADCAST_PREFIX+"PLAYLIST_EXPANDED";	
	private static final String B_PLAYLIST_SAVED=BROADCAST_PREFIX+"PLAYLIST_SAVED";
	private static final String B_ERROR=BROADCAST_PREFIX+"ERROR";
	
	/**
	 * Extra keys use their own prefix, which does not depend on BASE_NAME.
	 */
	private static final String EXTRA_PREFIX="com.MC.Br.un.in.ho.PlaylistManager.extra.";
	public static final String P_FILENAME=EXTRA_PREFIX+"FILENAME";
	public static final String P_MAX_AGE_MILLISECS=EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	public static final String P_FILES_RES_ID=EXTRA_PREFIX+"FILES_RES_ID";
	public static final String P_TITLES_RES_ID=EXTRA_PREFIX+"TITLES_RES_ID";
	public static final String P_DESCRIPTIONS_RES_ID=EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";	
	public static final String P_TRACK_TYPES_RES_ID=EXTRA_PREFIX+"TRACK_TYPES_RES_ID";	
	public static final String P_SAVE_AFTER_EXPANDING=EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	public static final String P_PLAYLIST_ID=EXTRA_PREFIX+"PLAYLIST_ID";
	public static final String P_STATUS=EXTRA_PREFIX+"STATUS";
	
	private static final String STATUS_KEY="STATUS";
			
	/**
	 * Used only when a load intent has no P_MAX_AGE_MILLISECS extra. createLoadIntent always
	 * supplies 0, which turns off the age check.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS=86400000L; //24 hours * 60 minutes * 60 seconds * 1000 milliseconds
	
	private LocalBroadcastManager broadcastManager;	
	
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, which is why it is volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance. Callers read and replace it through
	 * getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;

	/**
	 * These are held in fields so that onStartCommand and onDestroy can cancel the operation
	 * currently running on the worker.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	

	
	/**
	 * BASE_NAME plus "." is a prefix of every action and broadcast name, so a receiver can match
	 * all of them with it.
	 */
	public static String getActionPrefix(){return BASE_NAME+".";}
	public AudioplayerPlaylistManager() 
	{
		// This string names the worker thread.
		super("Audioplayer_1586366600_900169dc7d_PlaylistManager");		
	}
	
	/**
	 * Reads the persisted status instead of the instance field, so it works from any component. It
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		SharedPreferences statusFileInfo=context.getSharedPreferences(BASE_NAME,ContextWrapper.MODE_PRIVATE);
		if(statusFileInfo!=null && statusFileInfo.contains(STATUS_KEY))
			status=PlaylistStatus.valueOf(statusFileInfo.getString(STATUS_KEY,PlaylistStatus.UNKNOWN.name()));		
		return status;		
	}

	static Playlist getLoadedPlaylist(){return loadedPlaylist;}
	static void setLoadedPlaylist(Playlist playlist) 
	{
		loadedPlaylist=playlist;
	}
	
	static Intent createLoadIntent(Context context,String filename)
	{
		Intent loadPlaylist=new Intent(A_LOAD,null,context,AudioplayerPlaylistManager.class);
		loadPlaylist.putExtra(P_FILENAME,filename);			
		// 0 takes the maxAgeMillisecs<=0 branch in loadPlaylist, so a file of any age is accepted.
		loadPlaylist.putExtra(P_MAX_AGE_MILLISECS,0L); //no age limit
		return loadPlaylist;	
	}	
	
	/**
	 * These helpers report the last status written by setStatus, because commit stores it
	 * synchronously.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status=getStatus(context);
		return(status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);		
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status=getStatus(context);
		return(status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);		
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status=getStatus(context);
		return(status==PlaylistStatus.EXPANDING);		
	}

	
	/**
	 * Returns null if the file is missing, unreadable, too old, cancelled or failed. Status
	 * records NOT_FOUND, ERROR_LOADING or STALE, but a cancel leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String filename,long maxAgeMillisecs) 
	{
		Playlist playlist=null;
		playlistFile=new Playlist.PlaylistLoader();
		if(playlistFile!=null)
		{
			try
			{			
				// Taken before load, so time spent loading does not count toward the file's age.
				long now=System.currentTimeMillis();
				playlistFile.load(this,filename);
				if(!playlistFile.isCancelled() && !playlistFile.isFailed())
				{
					// For example, with now=100000, timestamp=40000 and the default limit, the age
					// is 60000 and the file is fresh. A timestamp later than now gives a negative
					// age and is treated as STALE.
					long fileAgeMillisecs=now-playlistFile.timestamp;
					if(maxAgeMillisecs<=0 || ((fileAgeMillisecs>=0) && (fileAgeMillisecs<=maxAgeMillisecs))) //no age limit or not stale
					{
						playlist=playlistFile.getPlaylist(this);
						// FRESH is recorded before AudioService is notified.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);	
					}
					else
						setStatus(PlaylistStatus.STALE);				
				}
				else if(playlistFile.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException e)
			{
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}	
		}
		return playlist;
	}

	
	private void setStatus(PlaylistStatus status)
	{
		// The field feeds the P_STATUS extra in error and not-loaded broadcasts, and the
		// preference feeds getStatus.
		this.status=status;
		saveStatus(STATUS_KEY,status);			
	}
	
	private void saveStatus(String key,PlaylistStatus status)
	{
		SharedPreferences prefs=this.getSharedPreferences(BASE_NAME,ContextWrapper.MODE_PRIVATE);
		if(prefs!=null)
		{
			SharedPreferences.Editor editor=prefs.edit();
			if(editor!=null)
			{
				editor.putString(key,status.name());
				// commit writes synchronously, which is fine on the worker thread and makes the
				// new value visible to getStatus as soon as it returns.
				editor.commit();
			}
		}			
	}
	
	private void savePlaylist(Playlist playlist,String filename)
	{
		// A null playlist or an empty filename fails at once with ERROR_SAVING. The filename,
		// possibly null, is then passed to broadcastError, which leaves it out when it is null.
		if(playlist==null || filename==null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);			
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist for writing. Storing it in playlistFile lets a cancel
			// reach the save.
			playlistFile=new Playlist.PlaylistLoader(playlist);
			if(playlistFile!=null)
			{
				try{playlistFile.save(this,filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);}
				catch(IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename,null);
				}
			}			
		}		
	}	

	private void broadcastPlaylistSaved(String filename)
	{
			Intent savedIntent=new Intent();
			savedIntent.setAction(B_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);			
			savedIntent.putExtra(P_FILENAME,filename);
			broadcastManager.sendBroadcast(savedIntent);		
	}
	
	private void broadcastError(String filename,String playlistId)
	{
			Intent savedIntent=new Intent();
			savedIntent.setAction(B_ERROR);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current status is attached so receivers can tell which step failed and how.
			savedIntent.putExtra(P_STATUS,status.name());
			if(filename!=null)
				savedIntent.putExtra(P_FILENAME,filename);
			if(playlistId!=null)
				savedIntent.putExtra(P_PLAYLIST_ID,playlistId);
			broadcastManager.sendBroadcast(savedIntent);		
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Every broadcast uses this manager. onCreate runs before any intent is handled, so it is
		// always set by then.
		broadcastManager=LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save that is under way is not cancelled. Otherwise a running load or save is marked
		// CANCELLED, and any running or pending expansion is cancelled.
		if(status!=PlaylistStatus.SAVING)
		{
			if(playlistFile!=null && (playlistFile.isLoading() || playlistFile.isSaving()))
				playlistFile.state=Playlist.PlaylistLoader.FileState.CANCELLED;
		}			
		if(playlistBuilder!=null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
			playlistBuilder.cancel();		
		super.onDestroy();		
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if(intent!=null)
		{
			final String action=intent.getAction();
			if(A_LOAD.equals(action))
			{	
				// LOADING is recorded before the filename is checked, so a missing filename goes
				// from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);				
				String filename=intent.getStringExtra(P_FILENAME);
				long maxAgeMillisecs=intent.getLongExtra(P_MAX_AGE_MILLISECS,DEFAULT_MAX_AGE_MILLISECS);
				if(filename!=null && !"".equals(filename))
				{					
					Playlist playlist=loadPlaylist(filename,maxAgeMillisecs);
					// Cancellation is checked before the result. A cancel is therefore reported as
					// CANCELLED_LOADING, even though loadPlaylist leaves the status at LOADING in
					// that case.
					if(cancelled || (playlistFile!=null && playlistFile.isCancelled()) 
						|| (playlistBuilder!=null && playlistBuilder.isCancelled())) //cancelled
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}					
					else if(playlist!=null)
					{													
						if(playlist!=null)
						{
							// The playlist is published before the broadcast, so receivers that
							// call getLoadedPlaylist see the new playlist.
							loadedPlaylist=playlist;
							Intent loadedIntent=new Intent();
							loadedIntent.setAction(B_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedIntent.putExtra(P_FILENAME,filename);
							loadedIntent.putExtra(P_PLAYLIST_ID,playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}						
					}
					else
					{
						Intent notLoadedIntent=new Intent();
						notLoadedIntent.setAction(B_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist recorded, for example NOT_FOUND or
						// STALE.
						notLoadedIntent.putExtra(P_STATUS,status.name());
						notLoadedIntent.putExtra(P_FILENAME,filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}				
			}	
			else if(A_EXPAND.equals(action))
			{
				// Expansion needs a playlist that was loaded earlier. Without one it fails with
				// ERROR_EXPANDING and no ids in the broadcast.
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding=false;
				Playlist playlist=loadedPlaylist;				
				if(playlist!=null)
				{
					String playlistId=playlist.id;
					// Each id defaults to 0 and must name a string array resource, because
					// getStringArray is called on all four.
					int filesResId=intent.getIntExtra(P_FILES_RES_ID,0);
					int titlesResId=intent.getIntExtra(P_TITLES_RES_ID,0);
					int descriptionsResId=intent.getIntExtra(P_DESCRIPTIONS_RES_ID,0);
					int trackTypesResId=intent.getIntExtra(P_TRACK_TYPES_RES_ID,0);			
					String filename=intent.getStringExtra(P_FILENAME);				
					// A null filename passes this test, because "".equals(null) is false. If
					// saving was requested, savePlaylist then rejects the null filename with
					// ERROR_SAVING.
					if(!"".equals(filename))
						saveAfterExpanding=intent.getBooleanExtra(P_SAVE_AFTER_EXPANDING,false);
					Playlist expandedPlaylist=null;
					// A cancel that arrived before the build begins ends the intent here, before
					// any resources are read.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlist.id);
						return;
					}
					else if(playlist!=null)
					{
						Resources resources=getResources();
						if(resources!=null)
						{
							playlistBuilder=new Playlist.PlaylistExpander(playlist.id,playlist.name);
							if(playlistBuilder!=null)
							{
								String[] fileNames=resources.getStringArray(filesResId);
								String[] titles=resources.getStringArray(titlesResId);
								String[] descriptions=resources.getStringArray(descriptionsResId);
								String[] trackTypes=resources.getStringArray(trackTypesResId);
								// The metadata is copied so the expanded playlist keeps the
								// original's description, author, version and creation time.
								playlistBuilder.description=playlist.description;
								playlistBuilder.author=playlist.author;
								playlistBuilder.version=playlist.version;
								playlistBuilder.creationTime=playlist.creationTime;
								expandedPlaylist=playlistBuilder.addTracks(fileNames,titles,descriptions,trackTypes).build();
							}
						}	
					}
					// A cancel during the build takes priority over any result the build returned.
					if(playlistBuilder!=null && playlistBuilder.isCancelled()) //cancelled
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					}
					else if(expandedPlaylist!=null)
					{
						// The order is: EXPANDED is recorded, AudioService is notified,
						// loadedPlaylist is replaced, the broadcast is sent, and then an optional
						// save moves the status to SAVING and on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);	
						if(expandedPlaylist!=null)
						{
							Intent loadedIntent=new Intent();
							loadedIntent.setAction(B_PLAYLIST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist=expandedPlaylist;
							loadedIntent.putExtra(P_PLAYLIST_ID,expandedPlaylist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
						if(saveAfterExpanding)
							savePlaylist(expandedPlaylist,filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}					
			}	
			else if(A_SAVE.equals(action))
			{
				// SAVING is set here and again inside savePlaylist. The static loadedPlaylist is
				// saved, and if it is null the result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist,intent.getStringExtra(P_FILENAME));				
			}
			else if(A_CANCEL.equals(action))
			{
				
			}
		}
	}

			
	
	@Override
	public int onStartCommand(Intent intent,int flags,int startId) 
	{
		String action=null;
		if(intent!=null)
			action=intent.getAction();
		// onStartCommand runs on the main thread before the intent is queued. A cancel therefore
		// reaches a running load or expansion right away instead of waiting behind it.
		if(intent!=null && A_CANCEL.equals(action))
		{
			cancelled=true;
			if(playlistFile!=null)
				playlistFile.state=Playlist.PlaylistLoader.FileState.CANCELLED;
			if(playlistBuilder!=null)
				playlistBuilder.cancel();
			stopSelf();
		}
		// The cancel intent is still queued and later reaches the empty A_CANCEL branch in
		// onHandleIntent.
		return super.onStartCommand(intent,flags,startId);
	}
}
