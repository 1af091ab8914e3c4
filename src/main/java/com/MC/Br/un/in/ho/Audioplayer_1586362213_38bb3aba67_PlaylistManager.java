/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread. It reports each
 * outcome as a local broadcast and keeps a PlaylistStatus both in a field and in shared
 * preferences, which the static helpers read back. A load goes through Playlist.PlaylistLoader and
 * rejects results older than a maximum age. An expand takes the static currentPlaylist as a
 * skeleton, fills in tracks from four string-array resources with PlaylistExpander, and can then
 * save the result. Cancel intents are acted on in onStartCommand, on the main thread, before the
 * intent is queued. Expand and save both need currentPlaylist to be set first, either by a
 * successful load or by setCurrentPlaylist.
 */
package com.MC.Br.un.in.ho;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586362213_38bb3aba67_PlaylistManager extends IntentService {
	private static final String EXTRA_FILENAME = "com.MC.Br.un.in.ho.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.MC.Br.un.in.ho.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE = "com.MC.Br.un.in.ho.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.MC.Br.un.in.ho.PlaylistManager.extra.STATUS";
	
	private static final String ACTION_BROADCAST_PREFIX = "com.MC.Br.un.in.ho.Audioplayer_1586362213_38bb3aba67.PlaylistManager.";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "broadcast.ERROR"; 
	
	public static final String EXTRA_PLAYLIST_ID = "com.MC.Br.un.in.ho.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String ACTION_LOAD = ACTION_BROADCAST_PREFIX + "action.LOAD";
	
	private static final String EXTRA_FILES_RES_ID = "com.MC.Br.un.in.ho.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.MC.Br.un.in.ho.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.MC.Br.un.in.ho.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.MC.Br.un.in.ho.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String ACTION_EXPAND = ACTION_BROADCAST_PREFIX + "action.EXPAND";
	
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_SAVE = ACTION_BROADCAST_PREFIX + "action.SAVE";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_CANCEL = ACTION_BROADCAST_PREFIX + "action.CANCEL";
	
	private static final String META_PREFS = "com.MC.Br.un.in.ho.Audioplayer_1586362213_38bb3aba67.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * 60*60*24*1000 = 86,400,000 ms, one day, and it fits in int arithmetic. It applies only when
	 * a load intent carries no EXTRA_MAX_AGE.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 60*60*24*1000;
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and is shared between LOAD, EXPAND
	 * and SAVE intents handled by different instances.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1586362213_38bb3aba67_PlaylistManager() {
		super("Audioplayer_1586362213_38bb3aba67_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check requires
	 * max_age > 0. A playlist loaded this way is used however old its file is.
	 */
	static Intent createLoadIntent(Context context, String filepath) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586362213_38bb3aba67_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filepath);
		intent.putExtra(EXTRA_MAX_AGE, 0l);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is not marked CANCELLED while the status is SAVING, so an
		// in-progress save runs on. Loads, and saves started under another status, are flagged as
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isSaving() || loader.isLoading()))
			loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents built without EXTRA_MAX_AGE get the one-day default.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename ends the load with ERROR_LOADING. When the name is
				// null, the error broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after the load returns, so a playlist that did load is
				// still reported as CANCELLED_LOADING when the flag, the loader or the expander
				// was cancelled meanwhile.
				if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on success, so a failed load leaves any
						// earlier playlist in place for EXPAND and SAVE.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}					
				} else {
					final Intent broadcast = new Intent();
					broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here was set by loadPlaylist, for example STALE, NOT_FOUND or
					// ERROR_LOADING. Receivers can tell why nothing loaded.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				} 
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist loaded earlier. Without one it fails at once with
				// ERROR_EXPANDING.
				Playlist skeleton = currentPlaylist;
				if (skeleton == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				String skeletonId = skeleton.id;
				Playlist playlist = null;
				// Each resource id defaults to 0 when absent, so callers must supply all four
				// array ids.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A save follows only when the filename is not empty and EXTRA_SAVE is true. A
				// null filename passes this test, but savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE, false); 
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, skeletonId);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						// The expander keeps the skeleton's id and name, and the lines below copy
						// the rest of its metadata, so only the tracks differ.
						expander = new Playlist.PlaylistExpander(skeleton.id, skeleton.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.author = skeleton.author;
							expander.description = skeleton.description;
							expander.version = skeleton.version;
							expander.creationTime = skeleton.creationTime;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// This catches a cancel that arrived from onStartCommand while tracks were being
				// added or built.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, skeletonId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the expanded playlist before the broadcast goes
					// out.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, skeletonId);
					return;
				}
				// The save runs after the EXPANDED broadcast, so receivers see that broadcast
				// before SAVED or an error.
				if (save) {
					savePlaylist(playlist, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}  //intent != null
	} // onHandleIntent
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is never cleared on this instance, so every later LOAD or EXPAND it
				// handles reports as cancelled.
				cancelled = true;
				if (loader != null) 
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf ends the service, and onDestroy then cancels anything still running.
				stopSelf();
			}
		}
		// The superclass queues the intent, so CANCEL still reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Reads the status persisted by setStatus and falls back to UNKNOWN. A stored name that is not
	 * a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
			ctx.getSharedPreferences(META_PREFS, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	
		return status;
	}
	
	/**
	 * Keeps the field and the preference in step. Broadcasts read the field, and other components
	 * read the preference.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	static boolean isLoading(final ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// EXPANDING also counts as loading here.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(final ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isBusy(final ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1586362213_38bb3aba67_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Returns null on any failure, with the status saying why. Example: with max_age 86,400,000
	 * and a loader timestamp two days old, age is 172,800,000, which is greater than max_age, so
	 * the result is STALE and null. A timestamp in the future gives a negative age and is also
	 * STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long max_age) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null)
			return playlist;
		
		try {
			// now is read before the load, so the time spent loading does not add to the age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			// A cancelled load returns null without changing the status. onHandleIntent then
			// reports CANCELLED_LOADING.
			if (loader.isCancelled() || loader.isFailed())
					return playlist;
			final long age = now - loader.timestamp;
			if (max_age > 0 && (age < 0 || age > max_age)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace(); 
			setStatus(PlaylistStatus.ERROR_LOADING);
		} 
		
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing loader lets onDestroy and a cancel reach the save that is in progress.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
		} catch (IOException ex) {
			ex.printStackTrace(); 
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} 
	} // savePlaylist
	
private void sendErrorBroadcast(String filename, String playlistId) {
	Intent broadcast = new Intent();
	broadcast.setAction(ACTION_BROADCAST_ERROR);
	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	// The current status name lets receivers tell which stage failed, since one error action
	// serves load, expand and save.
	broadcast.putExtra(EXTRA_STATUS, status.name());
	if (filename != null)
		broadcast.putExtra(EXTRA_FILENAME, filename);
	if (playlistId != null)
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	broadcastManager.sendBroadcast(broadcast);
} 

private void sendSavedBroadcast(String filename) {
	Intent broadcast = new Intent();
	broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	broadcast.putExtra(EXTRA_FILENAME, filename);
	broadcastManager.sendBroadcast(broadcast);
} 

public static String getActionPrefix() {
	return ACTION_BROADCAST_PREFIX;
}

private void saveStatus(final String key, final PlaylistStatus status) {
	SharedPreferences.Editor editor = null;
	SharedPreferences prefs = null;
	prefs = getSharedPreferences(META_PREFS, MODE_PRIVATE);
	if (prefs != null) {
		editor = prefs.edit(); 
		if (editor != null) {
			editor.putString(key, status.name());
			// commit writes synchronously, so a getStatus call right after sees the new value.
			editor.commit();
		}
	}
} // saveStatus
	
} // PlaylistManager
