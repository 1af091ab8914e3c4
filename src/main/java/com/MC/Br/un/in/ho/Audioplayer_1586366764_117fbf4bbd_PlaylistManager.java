/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, and
 * reports each outcome to the app through local broadcasts. onHandleIntent picks the job from the
 * intent action: it calls loadPlaylist, expands the static loadedPlaylist inline from string-array
 * resources, or calls savePlaylist. A successful load or expansion replaces that static playlist,
 * so later expand and save requests act on it. Every status change goes through setStatus, which
 * keeps the status in a field for broadcasts and writes it to private SharedPreferences, where the
 * static query helpers read it. onStartCommand handles ACTION_CANCEL on the main thread before
 * queueing, flagging the current loader and expander. onDestroy cancels a busy loader unless a
 * save is running, and cancels any running or pending expansion.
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

public class Audioplayer_1586366764_117fbf4bbd_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.MC.Br.un.in.ho.Audioplayer_1586366764_117fbf4bbd.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.MC.Br.un.in.ho.PlaylistManager.extra.";
    /**
     * Name of the private preferences file that holds the persisted status under the STATUS key;
     * readStatus and persistStatus both open the file by this name, so the two must keep using the
     * same constant.
     */
    private static final String PREFS_NAME = "com.MC.Br.un.in.ho.Audioplayer_1586366764_117fbf4bbd.PlaylistManager";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +
        "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +
        "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
        "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +
        "broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
        "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    /**
     * Maximum age of a saved playlist for ACTION_LOAD; when absent it defaults to one day, and a
     * value of 0 or less disables the age check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
        "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Only ACTION_EXPAND reads this flag, and it has effect only when EXTRA_FILENAME is not the
     * empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
        "SAVE_AFTER_EXPANDING";
    /**
     * Carries a PlaylistStatus name on error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
        "TRACK_TYPES_RES_ID";
    private static final String STATUS = "STATUS";
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the main thread by ACTION_CANCEL and read on the worker thread, hence volatile;
     * once set, it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the last loaded or expanded playlist outlives any one service instance and is
     * shared with the static getter and setter; expand and save both read from it.
     */
    private static Playlist loadedPlaylist;
    /**
     * In-memory copy of the last status set; broadcastError and the not-loaded broadcast read it,
     * so the status must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced per job on the worker thread but reached from onStartCommand and onDestroy on the
     * main thread, so both references are volatile.
     */
    private volatile com.MC.Br.un.in.ho.Playlist.PlaylistExpander playlistExpander;
    private volatile com.MC.Br.un.in.ho.Playlist.PlaylistLoader playlistLoader;

    public Audioplayer_1586366764_117fbf4bbd_PlaylistManager() {
        super("Audioplayer_1586366764_117fbf4bbd_PlaylistManager");
    }

    /**
     * Builds an explicit ACTION_LOAD intent for this service; the max age of 0 turns off the
     * staleness check in loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586366764_117fbf4bbd_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        //always load playlist, regardless of how old it is
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Opens the file through a fresh PlaylistLoader and returns the playlist only when the loader
     * is neither cancelled nor failed and the file is not too old. Example with the default
     * one-day limit of 86,400,000 ms: a file stamped 172,800,000 ms ago has an age above the
     * limit, so status becomes STALE and null is returned. A timestamp in the future gives a
     * negative age and the same result. A FRESH playlist is also handed to AudioService before it
     * is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus loadError;
        playlistLoader = new com.MC.Br.un.in.ho.Playlist.PlaylistLoader();
        if(playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                //try to open the file
                playlistLoader.load(this, filename);
                //if we're able to open the existing file, continue
                if(!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    //read the playlist's claimed date
                    long startDate = playlistLoader.timestamp;
                    //check whether the saved playlist is ridiculously old (or was saved
                    // at some time in the future)
                    long age = now - startDate;
                    //if the expiration age was set, use it
                    if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        //if more than 'maxAgeMillisecs' milliseconds have passed
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        //read the playlist from the file
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if(playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // If the loader was cancelled after load, this returns null and leaves the
                // status as the caller set it.
                return playlist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must stay before the
                // general one; otherwise the status would be ERROR_LOADING instead of NOT_FOUND.
                loadError = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loadError = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only when load threw.
            setStatus(loadError);
        }
        return playlist;
    }

    /**
     * Returns the status last written by persistStatus, or UNKNOWN if none was ever stored.
     * valueOf throws IllegalArgumentException for a stored string that is not a PlaylistStatus
     * name, and setStatus only ever writes enum names.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences prefs;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS,
                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @return
     *   A shared prefix applied to the actions and broadcasts of this service
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that ACTION_EXPAND and ACTION_SAVE will work from.
     */
    static void setLoadedPlaylist(Playlist loadingPlaylist) {
        loadedPlaylist = loadingPlaylist;
    }

    /**
     * Writes the playlist through a PlaylistLoader built around it, moving status from SAVING to
     * SAVED and broadcasting the filename on success. A null playlist, a null or empty filename,
     * or an IOException from save leaves the local status null and falls through to ERROR_SAVING
     * plus an error broadcast. In the first two cases SAVING is never set.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        PlaylistStatus status = null;
        //only save a non-null playlist to a non-empty filename
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new com.MC.Br.un.in.ho.Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null) {
                return;
            }
            try {
                //write the playlist to the file
                playlistLoader.save(this, filename);
                status = PlaylistStatus.SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The local status is non-null only if save returned without throwing.
            if(status != null) {
                setStatus(status);
                broadcastPlaylistSaved(filename);
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the persisted copy stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        //must include the same filename used in the intent that initiated the saving
        Intent saved = new Intent();
        saved.setAction(BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(saved);
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as setStatus returns.
     */
    private void persistStatus(String keyName, PlaylistStatus newStatus) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            editor = prefs.edit();
            if(editor != null) {
                editor.putString(keyName, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers must set the specific failure status
     * before calling this.
     */
    private void broadcastError(String filename, String playlistID) {
        //the input playlistID and filename can each be null
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        //always insert the current STATUS
        error.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistID != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(error);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * @return
     *   Whether the PlaylistManager is currently expanding a playlist
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status rather than the field, so it works without a reference to the
        // service instance.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return
     *   Whether the PlaylistManager is currently loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return
     *   Whether the PlaylistManager is currently saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any job, because every broadcast helper sends through this manager.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a busy loader, or an expansion, is
        // cancelled here.
        if(status != PlaylistStatus.SAVING && playlistLoader != null) {
            if(playlistLoader.isLoading() || playlistLoader.isSaving()) {
                //stop reading from the file as soon as possible
                playlistLoader.state = com.MC.Br.un.in.ho.Playlist.PlaylistLoader.FileState.CANCELLED;
            }
        }
        // Unlike the loader above, the expander is cancelled even while a save is running.
        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        String filename;
        long maxAgeMillisecs;
        String playlistID;
        String saveFilename;
        int filesResID;
        int titlesResID;
        int descriptionsResID;
        int trackTypesResID;
        Playlist playlist;
        Playlist sourcePlaylist;
        Resources resources;
        Intent loadResult;
        boolean saveAfterExpand;
        if(intent != null) {
            // Each queued intent runs to completion before the next one starts. ACTION_CANCEL also
            // reaches here after onStartCommand, but it matches no branch, so it does nothing
            // further.
            action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // LOADING is set first so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                //default maximum age: one day
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if(filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel request, or a cancelled loader or expander, turns the result into
                    // CANCELLED_LOADING even if a playlist was read.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if((playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist != null) {
                        //if a playlist was loaded, send a broadcast that it was loaded
                        if(playlist != null) {
                            loadResult = new Intent();
                            loadResult.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadResult.addCategory(Intent.CATEGORY_DEFAULT);
                            // Storing the playlist in the static field makes it the source for
                            // later expand and save requests.
                            loadedPlaylist = playlist;
                            loadResult.putExtra(EXTRA_FILENAME, filename);
                            loadResult.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadResult);
                        }
                    } else {
                        //if a playlist wasn't loaded, send a broadcast that it wasn't loaded
                        loadResult = new Intent();
                        loadResult.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadResult.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is whatever loadPlaylist set, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, so receivers can tell why nothing was loaded.
                        loadResult.putExtra(EXTRA_STATUS, status.name());
                        loadResult.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(loadResult);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                // Expansion always starts from the static loadedPlaylist, so a load or
                // setLoadedPlaylist must come first. With no loaded playlist, ERROR_EXPANDING is
                // broadcast with neither a filename nor a playlist ID.
                setStatus(PlaylistStatus.EXPANDING);
                sourcePlaylist = loadedPlaylist;
                if(sourcePlaylist != null) {
                    playlistID = sourcePlaylist.id;
                    //read the passed in resource ID number of the source string resource
                    filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    //if an output filename was given, then expand then save
                    saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename extra is null, which passes this test; with the flag set,
                    // savePlaylist then rejects the null name with ERROR_SAVING after the
                    // expansion.
                    saveAfterExpand = !"".equals(saveFilename) &&
                        //check whether the extra was passed-in to save the playlist to a file
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    playlist = null;
                    // A cancel that arrived before this point ends the job before an expander is
                    // built.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if(sourcePlaylist != null) {
                        resources = getResources();
                        if(resources != null) {
                            //create a playlist expander that can be cancelled while running
                            playlistExpander = new com.MC.Br.un.in.ho.Playlist.PlaylistExpander(
                                sourcePlaylist.id, sourcePlaylist.name);
                            if (playlistExpander != null) {
                                //read the files, titles, descriptions and track types
                                // from the given resources
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(
                                    descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                //copy the existing playlist's properties
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.version = sourcePlaylist.version;
                                playlistExpander.creationTime = sourcePlaylist.creationTime;

                                //expand the playlist
                                playlist = playlistExpander.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                            }
                        }
                    }
                    //if the expansion was cancelled, send error broadcast
                    if(playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }
                    if(playlist != null) {
                        // After EXPANDED, the new playlist replaces loadedPlaylist. When
                        // requested, it is then saved, moving status on to SAVING and then to
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        //if a playlist was expanded, send a broadcast that it was expanded
                        if(playlist != null) {
                            loadResult = new Intent();
                            loadResult.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            loadResult.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            loadResult.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadResult);
                        }
                        if(saveAfterExpand) {
                            savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        // Reached when build returned null or no Resources object was available.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on valid input; with no loaded playlist or no
                // filename it goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //regardless of what state the service is in,
        // stop the current playlist operation if the intent is ACTION_CANCEL
        if(intent != null) {
            // IntentService calls onStartCommand on the main thread before queueing the intent, so
            // a cancel takes effect while an earlier job is still running in onHandleIntent.
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                //stop reading from the file as soon as possible
                if(playlistLoader != null) {
                    playlistLoader.state = com.MC.Br.un.in.ho.Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service, which runs onDestroy; the cancel intent is still
                // passed to super below.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
