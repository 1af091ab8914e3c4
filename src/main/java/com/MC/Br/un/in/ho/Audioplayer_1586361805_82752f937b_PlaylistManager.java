/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread in response to
 * LOAD, EXPAND and SAVE intents, and reports each outcome as a local broadcast. Each step's status
 * is kept in a volatile field and also written to shared preferences, so the static helpers
 * (getStatus, isExpanding and the rest) can read it with only a Context. The loaded or expanded
 * playlist lives in a static field that EXPAND and SAVE act on, so a successful LOAD or a
 * setCurrentPlaylist call must come first. CANCEL is acted on in onStartCommand on the main
 * thread, flagging the loader and expander that onHandleIntent may be running. onDestroy cancels
 * unfinished loading and expanding.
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

public class Audioplayer_1586361805_82752f937b_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives each service instance; LOAD and EXPAND set it, and EXPAND, SAVE and
	 * getCurrentPlaylist read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1586361805_82752f937b_PlaylistManager() {
		super("Audioplayer_1586361805_82752f937b_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.MC.Br.un.in.ho.Audioplayer_1586361805_82752f937b.PlaylistManager.";
	}
	
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_FILENAME = "com.MC.Br.un.in.ho.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.MC.Br.un.in.ho.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.MC.Br.un.in.ho.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.MC.Br.un.in.ho.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.MC.Br.un.in.ho.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.MC.Br.un.in.ho.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.MC.Br.un.in.ho.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.MC.Br.un.in.ho.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.MC.Br.un.in.ho.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String SHARED_PREFS_NAME = "com.MC.Br.un.in.ho.Audioplayer_1586361805_82752f937b.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";
	/**
	 * 1000*60*60*24 = 86,400,000 ms; LOAD uses it as the maximum cache age when the intent carries
	 * no max-age extra.
	 */
	public static final long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;
		
	/**
	 * A maximum age of 0 fails the maxAgeMS > 0 test in loadPlaylist, so any stored timestamp is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586361805_82752f937b_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); //0 disables the staleness check
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL must be caught here, because IntentService runs intents one at a time, and a
		// cancel queued behind a running load would only reach onHandleIntent after that load had
		// finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null)
				this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			this.stopSelf();
		}
		
		// The cancel intent is still queued, and onHandleIntent reaches its empty CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			String filename = null;
			Intent outIntent = null;
			Playlist loadedPlaylist = null;
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
				// A null or empty filename skips loading and reports ERROR_LOADING with no
				// filename extra.
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAgeMS);
										
					// Checked after the load because loadPlaylist also returns null on
					// cancellation; any of the three cancel sources wins over the result.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// A null playlist means stale, not found or failed; the NOT_LOADED
						// broadcast carries the status name so receivers can tell which.
						if (loadedPlaylist != null) {
							outIntent = new Intent();
							outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast is sent, so
							// receivers calling getCurrentPlaylist see the new one.
							currentPlaylist = loadedPlaylist;
							outIntent.putExtra(EXTRA_FILENAME, filename);
							outIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							this.broadcastManager.sendBroadcast(outIntent);
						}
						else {
							outIntent = new Intent();
							outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							outIntent.putExtra(EXTRA_STATUS, this.status.name());
							outIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(outIntent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				loadedPlaylist = currentPlaylist;
				String playlistID = null;
				
				Playlist expandedPlaylist = null;
				
				if (loadedPlaylist != null) {
					playlistID = loadedPlaylist.id;
					Resources res = null;
					
					// Each resource ID defaults to 0 when its extra is absent and is passed
					// unchanged to getStringArray.
					int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// The empty-string test lets a null filename through; savePlaylist then
					// reports ERROR_SAVING instead of saving.
					boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// A cancel that arrives before expansion starts returns at once, and no
					// expander is created.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}

					else if (loadedPlaylist != null) {
						res = this.getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (this.expander != null) {
								String[] filesArray = res.getStringArray(filesRes);
								String[] titlesArray = res.getStringArray(titlesRes);
								String[] descriptionsArray = res.getStringArray(descriptionsRes);
								String[] typesArray = res.getStringArray(typesRes);
								// Copied so the expanded playlist keeps the loaded one's description,
								// author, version and creation time.
								this.expander.author = loadedPlaylist.author;
								this.expander.version = loadedPlaylist.version;
								this.expander.description = loadedPlaylist.description;
								this.expander.creationTime = loadedPlaylist.creationTime;
								// The expander's isCancelled is checked afterwards because
								// onStartCommand may cancel it while this call runs.
								expandedPlaylist = this.expander.addTracks(filesArray, titlesArray, descriptionsArray, typesArray).build();
							}
						}
					}
					
					// Cancellation takes precedence over any expanded result.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told first, then the static playlist is replaced and
							// EXPANDED is broadcast.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								outIntent = new Intent();
								outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								outIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								this.broadcastManager.sendBroadcast(outIntent);
							}
							// The save sends its own SAVED or error broadcast after EXPANDED.
							if (saveAfter)
								savePlaylist(expandedPlaylist, filename);
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
					
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVE acts on the static playlist; with none set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				loadedPlaylist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				//cancellation is handled in onStartCommand()
			}		
		}
	}

	/**
	 * Reads the persisted value, not the field, so callers need no service instance; it returns
	 * UNKNOWN when nothing has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * commit writes synchronously on the worker thread, so the stored status is in place before
	 * any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(SHARED_PREF_STATUS, status);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * filename and playlist ID are added only when non-null, so receivers must handle either being
	 * absent.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent outIntent = new Intent();
		outIntent.setAction(BROADCAST_ERROR);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			outIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		this.broadcastManager.sendBroadcast(outIntent);
	}

	/**
	 * Returns null when the loader is already cancelled or failed after load, when the
	 * cache is stale, or on an I/O failure. The status records which of these happened.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled, unfailed load sets no status here and returns null; onHandleIntent
				// detects the cancellation itself.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// The age is measured from the time just before loading. For example, with
					// maxAgeMS 86,400,000 and a timestamp two days before start, the age is
					// 172,800,000, which exceeds the limit and gives STALE; a timestamp later than
					// start gives a negative age, which is also STALE.
					long age = start - loader.timestamp;
					if (maxAgeMS > 0 && (age < 0 || age > maxAgeMS)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced by one wrapping the playlist, so a CANCEL during the
			// save flags this loader.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent outIntent = new Intent();
		outIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(outIntent);
	}
	
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
				this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED; //a save that has started is allowed to complete
		}
		// The expander is cancelled whenever it is running or pending, whatever the status.
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * These static accessors share the playlist with other components without binding to the
	 * service.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These helpers read persisted status, so they reflect the last status written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
