/*
 * Runs playlist work on an IntentService worker thread: ACTION_LOAD reads a playlist file,
 * ACTION_EXPAND builds a larger playlist from the current one plus string-array resources, and
 * ACTION_SAVE writes the current playlist out. Each step records a PlaylistStatus both in a
 * volatile field and in SharedPreferences, so the static query methods can read progress from any
 * component. Results go out as LocalBroadcastManager broadcasts carrying the filename, the
 * playlist id or the status. The loaded or expanded playlist is kept in a static field that
 * ACTION_EXPAND and ACTION_SAVE read, so a load or setCurrentPlaylist must come first.
 * ACTION_CANCEL is acted on in onStartCommand, not on the worker queue.
 */
package com.MC.Br.un.in.ho;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.MC.Br.un.in.ho.Playlist.PlaylistExpander;
import com.MC.Br.un.in.ho.Playlist.PlaylistLoader;
import com.MC.Br.un.in.ho.Playlist.PlaylistLoader.FileState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586366019_c275f03249_PlaylistManager extends IntentService
{
	public static final String PREFS_NAME = "com.MC.Br.un.in.ho.Audioplayer_1586366019_c275f03249.PlaylistManager";
	public static final String PREFS_STATUS = "STATUS";
    public static final String EXTRA_FILENAME = "com.MC.Br.un.in.ho.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.MC.Br.un.in.ho.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.MC.Br.un.in.ho.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.MC.Br.un.in.ho.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.MC.Br.un.in.ho.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.MC.Br.un.in.ho.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.MC.Br.un.in.ho.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.MC.Br.un.in.ho.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.MC.Br.un.in.ho.PlaylistManager.extra.PLAYLIST_ID";
	public static final String ACTION_LOAD = "com.MC.Br.un.in.ho.Audioplayer_1586366019_c275f03249.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.MC.Br.un.in.ho.Audioplayer_1586366019_c275f03249.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.MC.Br.un.in.ho.Audioplayer_1586366019_c275f03249.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.MC.Br.un.in.ho.Audioplayer_1586366019_c275f03249.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.MC.Br.un.in.ho.Audioplayer_1586366019_c275f03249.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.MC.Br.un.in.ho.Audioplayer_1586366019_c275f03249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.MC.Br.un.in.ho.Audioplayer_1586366019_c275f03249.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.MC.Br.un.in.ho.Audioplayer_1586366019_c275f03249.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.MC.Br.un.in.ho.Audioplayer_1586366019_c275f03249.PlaylistManager.broadcast.ERROR";

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; each load or save replaces it, so cancellation reaches only the latest one.
	 */
	private volatile PlaylistLoader reader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;

    /**
     * Set by ACTION_CANCEL and never cleared here, so once it is set every later load or expand
     * handled by this instance reports as cancelled.
     */
    private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so it outlives the service instance, which IntentService stops once its queue is
	 * empty; this is the playlist that ACTION_EXPAND and ACTION_SAVE work on.
	 */
	private static Playlist currentPlaylist;
	
    public Audioplayer_1586366019_c275f03249_PlaylistManager()
    {
        super("Audioplayer_1586366019_c275f03249_PlaylistManager");
    }
    
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586366019_c275f03249_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 turns off the staleness check in loadPlaylist; an intent built without
    	// this extra gets the one-day default in onHandleIntent instead.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. Status is set
	 * for stale, missing, unreadable and failed; a cancelled read leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		reader = new PlaylistLoader();
		if (reader != null)
		{
			try
			{
				// The clock is read before load, so the time spent reading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				reader.load(this, filename);
				if (!reader.isCancelled() && !reader.isFailed())
				{
					// Example: with a one-day limit of 86,400,000 ms and a file stamped 25 hours
					// (90,000,000 ms) earlier, age exceeds the limit and the result is STALE; a
					// timestamp later than now gives a negative age and is also treated as stale.
					long age = now - reader.timestamp;
					// Only do this if we're testing for maximum age.
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					Playlist playlist = reader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the new playlist before onHandleIntent broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
				}
				// Reached when the reader was cancelled or failed; only failure sets a status
				// here, and onHandleIntent detects the cancel through reader.isCancelled().
				if (reader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Reads the persisted status rather than the field, so callers outside this service see the
	 * last value written; writeStatus stores name(), which valueOf maps back, and a missing key
	 * yields UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus state = PlaylistStatus.UNKNOWN;
		SharedPreferences sprefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sprefs != null && sprefs.contains(PREFS_STATUS))
		{
			String value = sprefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			state = PlaylistStatus.valueOf(value);
		}
		return state;
	}

	public static String getPrefix()
    {
        return "com.MC.Br.un.in.ho.Audioplayer_1586366019_c275f03249.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
    	boolean saved = false;
		// A null playlist, a null or empty filename, or an IOException from save all fall through
		// to ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Wrapping the playlist in a new loader also makes it the reader that onStartCommand
			// and onDestroy can cancel.
			reader = new PlaylistLoader(playlist);
			if (reader != null)
			{
				try
				{
					reader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					saved = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (!saved)
		{
			// The status is set before broadcastError because the broadcast copies the status
			// field into EXTRA_STATUS.
			setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
		}
    }
    
    /**
     * Updates the field and, through commit, the preferences synchronously, so the stored status
     * is current before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
    	status = newStatus;
    	writeStatus(PREFS_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent answer = new Intent();
        answer.setAction(BROADCAST_PLAYLIST_SAVED);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(answer);
    }

	private void writeStatus(String prefsStatus, PlaylistStatus value)
	{
		SharedPreferences sprefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sprefs != null)
		{
			SharedPreferences.Editor editor = sprefs.edit();
			if (editor != null)
			{
				editor.putString(prefsStatus, value.name());   
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
    	Intent answer = new Intent();
        answer.setAction(BROADCAST_ERROR);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_STATUS, status.name());
        // The filename and playlist id are attached only when known; expand errors pass a null
        // filename.
        if (filename != null)
        	answer.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	answer.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(answer);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Tell our readers to stop reading content.
		if (status != PlaylistStatus.SAVING)
		{
			// When the status is SAVING the reader is left alone, so destroying the service does
			// not cut a save short; otherwise an active load or save is flagged CANCELLED.
			if (reader != null && (reader.isLoading() || reader.isSaving()))
				reader.state = FileState.CANCELLED;
		}
		// Expansion is cancelled whenever it is pending or running, whatever the status.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
    @Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored first so isLoadingOrExpanding reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);			
                    // Cancellation is checked before the result, so a cancelled read is reported
                    // as CANCELLED_LOADING even if loadPlaylist returned a playlist.
                    if (cancelled || (reader != null && reader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
                        if (playlist != null)
						{
			            	Intent answer = new Intent();
			                answer.setAction(BROADCAST_PLAYLIST_LOADED);
			                answer.addCategory(Intent.CATEGORY_DEFAULT);
			                // The static current playlist is replaced only on a successful load,
			                // so a failed or stale load keeps the previous one.
			                currentPlaylist = playlist;
			                answer.putExtra(EXTRA_FILENAME, filename);
			                answer.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			                broadcaster.sendBroadcast(answer);
						}
					}
					else
					{
		            	Intent answer = new Intent();
		                answer.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		                answer.addCategory(Intent.CATEGORY_DEFAULT);
		                // Carries the status that loadPlaylist set, such as STALE, NOT_FOUND or
		                // ERROR_LOADING, so receivers can tell why nothing loaded.
		                answer.putExtra(EXTRA_STATUS, status.name());
		                answer.putExtra(EXTRA_FILENAME, filename);
		                broadcaster.sendBroadcast(answer);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from whatever playlist the last load, expand or
				// setCurrentPlaylist left in the static field.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				else
					playlistId = playlist.id;
				// Each id defaults to 0 when the extra is missing and is passed straight to
				// getStringArray, so callers must supply all four.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int mediaTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
								String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag to be set; a null filename passes this test, and
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist expandedPlaylist = null;
				// A cancel that arrived before this point stops the expansion before any resources
				// are read.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						expander = new PlaylistExpander(playlist.id, playlist.name);
						if (expander != null)
						{
							// The track lists come in as string-array resource IDs.
							String[] filenames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] mediaTypes = res.getStringArray(mediaTypesResId);
							// Copying the source metadata keeps the expanded playlist's id, name,
							// description, version, author and creation time the same as the
							// original's.
							expander.description = playlist.description;
							expander.version = playlist.version;
							expander.author = playlist.author;
							expander.creationTime = playlist.creationTime;
							expandedPlaylist = expander.addTracks(filenames, titles, descriptions, mediaTypes).build();
						}
					}
				}
				// An expander cancelled mid-build takes precedence over any playlist it may have
				// produced.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null)
					{
		            	Intent answer = new Intent();
		                answer.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                answer.addCategory(Intent.CATEGORY_DEFAULT);
		                // The expanded playlist replaces the current one, so a later ACTION_SAVE
		                // writes the expanded version.
		                currentPlaylist = expandedPlaylist;
		                answer.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		                broadcaster.sendBroadcast(answer);
					}
					// Saving runs last, so the status moves from EXPANDED to SAVED or
					// ERROR_SAVING.
					if (save)
						savePlaylist(expandedPlaylist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVING is set here and again inside savePlaylist; a null current playlist ends
				// as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
		    	// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
    	if (intent != null)
    	{
	        String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action))
	        {
	        	// onStartCommand runs on the main thread while onHandleIntent may still be busy on
	        	// the worker, so the cancel takes effect at once instead of waiting in the queue
	        	// behind the running job.
	        	cancelled = true;
	        	
				// Tell our readers and writers to stop any reading and writing.
				if (reader != null)
					reader.state = FileState.CANCELLED;
				if (expander != null)
					expander.cancel();
	        	
	        	stopSelf();
	        }
    	}
    	// The cancel intent is still passed on and queued; its branch in onHandleIntent does
    	// nothing.
    	return super.onStartCommand(intent, flags, startId);
	}
}
