/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in the volatile field and in private SharedPreferences, so the static query methods can
 * read progress from any component without a service instance. A successful load or expand
 * replaces the process-wide static current playlist, which expand and save then take as input, so
 * a load or setCurrentPlaylist call must come first. Cancellation arrives through onStartCommand
 * on the main thread and reaches the worker through the volatile cancelled, loader and expander
 * fields.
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

public class Audioplayer_1586361412_0b86f290a0_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.MC.Br.un.in.ho.Audioplayer_1586361412_0b86f290a0.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.MC.Br.un.in.ho.Audioplayer_1586361412_0b86f290a0.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.MC.Br.un.in.ho.Audioplayer_1586361412_0b86f290a0.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPANDED = "com.MC.Br.un.in.ho.Audioplayer_1586361412_0b86f290a0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_LOADED = "com.MC.Br.un.in.ho.Audioplayer_1586361412_0b86f290a0.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_NOT_LOADED = "com.MC.Br.un.in.ho.Audioplayer_1586361412_0b86f290a0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_SAVED = "com.MC.Br.un.in.ho.Audioplayer_1586361412_0b86f290a0.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.MC.Br.un.in.ho.Audioplayer_1586361412_0b86f290a0.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_CANCEL = "com.MC.Br.un.in.ho.Audioplayer_1586361412_0b86f290a0.PlaylistManager.action.CANCEL";
    private static final String PREFS_NAME = "com.MC.Br.un.in.ho.Audioplayer_1586361412_0b86f290a0.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String EXTRA_FILENAME = "com.MC.Br.un.in.ho.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLISTID = "com.MC.Br.un.in.ho.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.MC.Br.un.in.ho.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RESID = "com.MC.Br.un.in.ho.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = "com.MC.Br.un.in.ho.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACKTYPES_RESID = "com.MC.Br.un.in.ho.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCS_RESID = "com.MC.Br.un.in.ho.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE = "com.MC.Br.un.in.ho.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAXAGE = "com.MC.Br.un.in.ho.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000); it applies as the load age limit only when an
     * intent carries no EXTRA_MAXAGE, since createLoadIntent always sets 0.
     */
    private static final long MAX_AGE_MILLISECS = 86400000L;
    /**
     * Static, so the playlist outlives a single service instance; the worker thread and callers of
     * the static accessors read and write it without locking.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value last persisted by setStatus; the broadcast extras read this field, not the
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are volatile because onStartCommand and onDestroy use them on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Returns the shared leading part of every ACTION_ string, so a receiver can match this
     * service's actions and broadcasts by prefix; the EXTRA_ keys use a different prefix and do
     * not match it.
     */
    public static String getPrefix() {
        return "com.MC.Br.un.in.ho.Audioplayer_1586361412_0b86f290a0.PlaylistManager.";
    }

    /**
     * Reads the persisted status rather than an instance field, so it works from any
     * ContextWrapper in the process; with no stored entry it returns UNKNOWN, and valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Builds an explicit intent for this service; max age 0 turns off the staleness check in
     * loadPlaylist, so an old saved playlist still loads.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586361412_0b86f290a0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAXAGE, 0L);
        return intent;
    }

    public Audioplayer_1586361412_0b86f290a0_PlaylistManager() {
        super("Audioplayer_1586361412_0b86f290a0_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method relies on this manager, and onCreate runs before any intent
        // reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when the service is not in SAVING state, so a write
        // in progress is not flagged as cancelled on shutdown.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isSaving() || loader.isLoading())) {
            loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService queues intents and handles them one after another, so a CANCEL handled in
     * onHandleIntent would only run after the current job ended; handling it here on the main
     * thread reaches the running loader or expander at once. The intent is still passed to super,
     * which queues it, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without EXTRA_MAXAGE the one-day limit applies; createLoadIntent passes 0, which
            // disables the check.
            long maxAge = intent.getLongExtra(EXTRA_MAXAGE, MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked after loadPlaylist returns because cancellation can land mid-load; a loader
            // cancelled while reading returns null with status still LOADING, and this branch
            // turns that into CANCELLED_LOADING instead of a NOT_LOADED broadcast.
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // NOT_LOADED carries the status set by loadPlaylist, so receivers can tell STALE,
            // NOT_FOUND and ERROR_LOADING apart.
            if (playlist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast goes out, so a receiver that calls getCurrentPlaylist
                // sees the new playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLISTID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion builds on the current playlist; with none it reports ERROR_EXPANDING and
            // no playlist id.
            Playlist srcPlaylist = getCurrentPlaylist();
            if (srcPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = srcPlaylist.id;
            // The four string-array resource ids come from the caller's extras; a missing extra
            // defaults to 0.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
            int descsResId = intent.getIntExtra(EXTRA_DESCS_RESID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACKTYPES_RESID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expansion needs EXTRA_SAVE true and a filename that is not empty; a
            // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean save = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE, false);
            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, srcPlaylist.id);
                return;
            } else if (srcPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field before the work starts so onStartCommand or onDestroy
                    // can cancel it; the expander keeps the source id and name, and the remaining
                    // metadata is copied below.
                    expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = srcPlaylist.description;
                        expander.author = srcPlaylist.author;
                        expander.version = srcPlaylist.version;
                        expander.creationTime = srcPlaylist.creationTime;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // The expander can be cancelled from the main thread while addTracks runs, so its flag
            // is checked before the result is used; the id was taken from the source playlist
            // because playlist may be null here.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // Order: status EXPANDED, then AudioService gets the playlist, then the broadcast,
            // then the optional save; a receiver of the EXPANDED broadcast may therefore already
            // read SAVING or SAVED from getStatus.
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist before the broadcast goes out.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_PLAYLISTID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            if (save) {
                savePlaylist(playlist, filename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING
            // with the filename.
            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Returns the loaded playlist only when the loader finished without failure or cancellation
     * and, for a positive maxAgeMillis, the file is young enough; every other path returns null
     * and leaves a status for the caller to broadcast. A loader that was cancelled but did not
     * fail leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus errorStatus;
        loader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before the load, so time spent reading does not count toward the
            // age.
            long now = System.currentTimeMillis();
            if (loader != null){
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now give
                    // age 90000000, above the limit, so the result is STALE; a timestamp later
                    // than now gives a negative age and is STALE too.
                    long age = now - loader.timestamp;
                    // A positive maxAgeMillis rejects saved playlists that are too old.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            return playlist;
        } catch (FileNotFoundException exception) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException exception) {
            exception.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(errorStatus);
        return null;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise it wraps
     * the playlist in a new loader, stored in the field so onStartCommand can reach it, writes it,
     * and broadcasts SAVED or ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every failure and cancellation path ends here; EXTRA_STATUS comes from the current field, so
     * setStatus has to run before this call for receivers to see the right cause, and filename and
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLISTID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Updates the field and the preferences together, so the worker's broadcasts and the static
     * queries agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(PREF_STATUS, newStatus);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new value is stored before setStatus returns
                // and the next step runs.
                editor.commit();
            }
        }
    }
}
