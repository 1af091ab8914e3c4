/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one intent at a
 * time, chosen by the intent's action. Each step records a PlaylistStatus twice: in the volatile
 * status field, which the error and not-loaded broadcasts read, and in private shared preferences,
 * which the static isLoadingOrExpanding-style checks read from any context. Results go out as
 * local broadcasts. A loaded or expanded playlist replaces the static current playlist, which
 * expansion and saving then read. A cancel intent is handled in onStartCommand on the main thread
 * and reaches the running work through the volatile cancelled flag, the loader state and the
 * expander.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586363078_ea8692867c_PlaylistManager extends IntentService
{
	/**
	 * Static fields initialise in textual order, so PREFIX must stay above the action and
	 * broadcast strings; moved below them, they would be built while it is still null.
	 */
	private static final String PREFIX = getActionPrefix();

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/**
	 * The extra keys are fixed strings rather than PREFIX-based, so senders and receivers must use
	 * exactly these names.
	 */
	private static final String EXTRA_FILENAME = "com.MC.Br.un.in.ho.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.MC.Br.un.in.ho.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.MC.Br.un.in.ho.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.MC.Br.un.in.ho.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.MC.Br.un.in.ho.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.MC.Br.un.in.ho.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.MC.Br.un.in.ho.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.MC.Br.un.in.ho.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.MC.Br.un.in.ho.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * All writes use the single key STATUS, so only the latest status survives, whichever
	 * operation set it.
	 */
	private static final String PLAYLIST_MANAGER_STATE_SHARED_PREFERENCES = "com.MC.Br.un.in.ho.Audioplayer_1586363078_ea8692867c.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * The current playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The {@link Playlist.PlaylistExpander} that is currently expanding a playlist.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The playlist file being loaded or saved.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	/**
	 * broadcastError and broadcastPlaylistNotLoaded copy this value into EXTRA_STATUS, so
	 * setStatus must run before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Indicates that cancelation has been requested.
	 */
	private volatile boolean cancelled;

	/**
	 * Stays null until onCreate, and every broadcast helper uses it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1586363078_ea8692867c_PlaylistManager()
	{
		super("Audioplayer_1586363078_ea8692867c_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist (maxAge > 0 is false), so any
	 * file that loads counts as FRESH.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586363078_ea8692867c_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Save the status in the preferences.
	 *
	 * @param key The key to associate the status with.
	 * @param status The status.
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		// commit() writes synchronously on the worker thread, so the status is stored before the
		// next step runs.
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_STATE_SHARED_PREFERENCES, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			} // if
		} // if
	} // saveStatus

	/**
	 * Returns UNKNOWN when the preferences are unavailable or no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_STATE_SHARED_PREFERENCES, Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains(STATUS))
			result = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	public static String getActionPrefix()
	{
		return "com.MC.Br.un.in.ho.Audioplayer_1586363078_ea8692867c.PlaylistManager.";
	}

	/**
	 * Set the current playlist.
	 *
	 * @param playlist The current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Save the playlist in the given file.
	 *
	 * @param playlist The playlist to save.
	 * @param fileName the name of the file to save the playlist in.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{

		// A null playlist or a null or empty name fails at once; the status is set first so the
		// error broadcast carries ERROR_SAVING.
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			try
			{
				// Kept in a field so onDestroy and onStartCommand can reach the save in progress.
				playlistFile = new Playlist.PlaylistLoader(playlist);

				if (playlistFile == null)
				{

					return;

				} // if

				playlistFile.save(this, fileName);

				// SAVED is set only after save returns without an IOException.
				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(fileName);

			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			} // catch

		} // if

	} // savePlaylist

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(playlistSavedIntent);
	}

	/**
	 * Broadcast an error.
	 *
	 * @param fileName The name of the file whose loading or saving was interrupted. May be {@code null} if no file was involved.
	 * @param playlistId The optional identifier of the playlist.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn which operation failed from this status name, for example ERROR_SAVING
		// or CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);

		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These checks read the stored status instead of the field, so callers need no instance of the
	 * service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the playlist only when it loads and is fresh; otherwise it returns null with the
	 * reason left in the status. A loader that ends cancelled without failing sets no status here,
	 * and onHandleIntent reports the cancellation.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist result = null;

		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) return result;

		try
		{
			// The time is taken before loading, so the age is measured from the start of the load.
			long now = System.currentTimeMillis();
			playlistFile.load(this, fileName);

			if (!playlistFile.isCancelled() && !playlistFile.isFailed())
			{
				// With a max age of one day (86,400,000 ms), a file stamped 90,000,000 ms earlier
				// is STALE; a timestamp after now gives a negative age and is STALE too.
				long age = now - playlistFile.timestamp;

				if (maxAge > 0 && (age < 0 || age > maxAge))
					setStatus(PlaylistStatus.STALE);
				else
				{

					result = playlistFile.getPlaylist(this);

					setStatus(PlaylistStatus.FRESH);

					// AudioService gets the playlist before any broadcast goes out.
					AudioService.onPlaylistLoaded(result);
				}
			}
			else if (playlistFile.isFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is a subclass of IOException, so this catch must stay first to
			// yield NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	} // onCreate

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a load, or a save not recorded as SAVING, is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
			playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;

		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();

	} // onDestroy

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before anything else so pollers see the load at once.
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// DAY_IN_MILLIS applies only when the extra is absent; createLoadIntent always
				// sends 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAge);

					// Any of the three cancellation signals wins, even over a playlist that
					// loaded.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);

					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, fileName);

					} else {
						// Reached for STALE, NOT_FOUND or ERROR_LOADING, and the status extra
						// tells them apart.
						broadcastPlaylistNotLoaded(fileName);

					} // if

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);

				} // if

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the static current playlist; when it is null, the error
				// broadcast carries neither a file name nor an id.
				Playlist extended = currentPlaylist;

				if (extended != null) {
					String playlistId = extended.id;

					Playlist expanded = null;
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					String fileName = null;
					boolean saveAfterExpanding = false;

					// All four resource ids must be supplied: getStringArray throws
					// Resources.NotFoundException for an id that does not resolve, such as the 0
					// default.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty-string test, so with the boolean extra
					// set, savePlaylist is called and ends in ERROR_SAVING.
					saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, extended.id);
						return;

					} else if (extended != null) {
						Resources resources = getResources();

						if (resources != null) {
							// Stored in the field so a cancel arriving through onStartCommand can
							// stop it; the source playlist's metadata is copied across before the
							// tracks are added.
							expander = new Playlist.PlaylistExpander(extended.id, extended.name);

							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.description = extended.description;
								expander.author = extended.author;
								expander.version = extended.version;
								expander.creationTime = extended.creationTime;

								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();

							} // if

						} // if

					} // if

					// Cancellation is checked before the result, so a cancelled expansion is never
					// reported as expanded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Order matters: the service is notified, then the broadcast replaces the
						// current playlist, then the optional save moves the status on to SAVING
						// and SAVED.
						AudioService.onPlaylistExpanded(expanded);

						broadcastPlaylistExpanded(expanded, expanded.id);

						if (saveAfterExpanding)
							savePlaylist(expanded, fileName);

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);

					} // if

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				} // if

			} else if (ACTION_SAVE.equals(action)) {
				// Set here so the status reads SAVING even before savePlaylist checks its
				// arguments.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			} // if

		} // if

	} // onHandleIntent

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// onStartCommand runs on the main thread, so cancellation reaches work already running
			// rather than waiting in the intent queue behind it; the cancel intent is still queued
			// by super and ignored in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			} // if
		} // if
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Broadcast that the expansion of a playlist has finished.
	 *
	 * @param playlist The playlist.
	 * @param playlistId The identifier associated with the playlist.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist, String playlistId)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();

			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is replaced before receivers are told, so a receiver calling
			// getCurrentPlaylist sees the new one.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

			broadcastManager.sendBroadcast(intent);
		} // if
	} // broadcastPlaylistExpanded

	/**
	 * Broadcast that the loading of a playlist has finished.
	 *
	 * @param playlist The playlist.
	 * @param fileName The name of the file that was loaded.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String fileName)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();

			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);

		} // if

	} // broadcastPlaylistLoaded

	/**
	 * Broadcast that the loading of a playlist failed.
	 *
	 * @param fileName The name of the file that was loaded.
	 */
	private void broadcastPlaylistNotLoaded(String fileName)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status lets receivers tell a stale file from one that was missing or failed to load.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);

		broadcastManager.sendBroadcast(intent);

	} // broadcastPlaylistNotLoaded

} // Audioplayer_1586363078_ea8692867c_PlaylistManager
