/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome in two ways: a status saved in shared preferences and a local broadcast. LOAD reads
 * a file through a PlaylistLoader and may reject it as stale; on success it becomes the
 * process-wide current playlist. EXPAND rebuilds that current playlist with tracks from four
 * string-array resources and may then save it, while SAVE writes the current playlist to a file.
 * Static helpers let other components build a load intent, read the saved status and get or set
 * the current playlist without an instance. The loader and expander fields hold the work in
 * progress, so a CANCEL intent or onDestroy can cancel it on the main thread while the worker
 * runs.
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

public class Audioplayer_1586362587_d79a6624be_PlaylistManager
extends IntentService {
    /**
     * The expander and loader hold the operation now running; they are volatile because
     * onStartCommand and onDestroy read them on the main thread while onHandleIntent replaces them
     * on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Written only in onStartCommand, and only to true, so later LOAD and EXPAND requests handled
     * by the same instance also end as cancelled; SAVE never checks it.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by all instances and the static helpers and outlives one service
     * run; EXPAND and SAVE take their input from it.
     */
    private static Playlist currentPlaylist = null;

    public Audioplayer_1586362587_d79a6624be_PlaylistManager() {
        super("Audioplayer_1586362587_d79a6624be_PlaylistManager");
    }

    static Intent createLoadIntent(Context anappcontext, String afilename) {
        Intent intent = new Intent("com.MC.Br.un.in.ho.Audioplayer_1586362587_d79a6624be.PlaylistManager.action.LOAD", null, anappcontext, Audioplayer_1586362587_d79a6624be_PlaylistManager.class);
        intent.putExtra("com.MC.Br.un.in.ho.PlaylistManager.extra.FILENAME", afilename);
        // A max age of 0 turns off the staleness test in loadPlaylist, so a load from this intent
        // accepts a file of any age; without the extra, onHandleIntent would use one day.
        intent.putExtra("com.MC.Br.un.in.ho.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness or exception. A cancelled read without an
     * exception leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String afilename, long amaxmilliseconds) {
        long age;
        Playlist playlist = null;
        // The new loader replaces the field before reading, so a CANCEL or onDestroy during the
        // read marks this loader.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before the read, so age is measured from the start of this
                // load.
                long now = System.currentTimeMillis();
                this.loader.load(this, afilename);
                if (this.loader.isFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
                if (this.loader.isCancelled() || this.loader.isFailed()) return playlist;
                age = now - this.loader.timestamp;
                // Example with the one-day default: a file stamped 30 hours earlier gives an age
                // of 108,000,000 ms, which is above 86,400,000, so the result is STALE; a
                // timestamp later than now gives a negative age and is stale too.
                if (amaxmilliseconds > 0 && (age < 0L || age > amaxmilliseconds)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = this.loader.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is told of the playlist before onHandleIntent makes it current and
                // broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextwrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Uses the same preferences file and key that saveStatus writes, so the status can be read
        // without a running service; a missing key gives UNKNOWN.
        SharedPreferences settings = contextwrapper.getSharedPreferences("com.MC.Br.un.in.ho.Audioplayer_1586362587_d79a6624be.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Action and broadcast names in this class begin with this prefix; the extra keys use a
     * shorter one.
     */
    public static String getPackagePrefix() {
        return "com.MC.Br.un.in.ho.Audioplayer_1586362587_d79a6624be.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1586362587_d79a6624be_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist aplaylist, String afilename) {
        // A null playlist, a null filename or an empty one skips the save and falls through to the
        // ERROR_SAVING report below.
        if (aplaylist != null && afilename != null && !"".equals(afilename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(aplaylist);
            if (this.loader == null) return;
            try {
                this.loader.save(this, afilename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(afilename);
                // Returning here keeps a successful save from reaching the error report; an
                // IOException leaves the try and ends as ERROR_SAVING.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(afilename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit blocks the worker until the value is stored, so readStatus sees the change right
        // away.
        this.saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String afilename) {
        Intent intent = new Intent();
        intent.setAction("com.MC.Br.un.in.ho.Audioplayer_1586362587_d79a6624be.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.MC.Br.un.in.ho.PlaylistManager.extra.FILENAME", afilename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String akey, PlaylistStatus status) {
        SharedPreferences settings = this.getSharedPreferences("com.MC.Br.un.in.ho.Audioplayer_1586362587_d79a6624be.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(akey, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String afilename, String aplaylistid) {
        Intent intent = new Intent();
        intent.setAction("com.MC.Br.un.in.ho.Audioplayer_1586362587_d79a6624be.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // The extra carries the current status field, so every caller sets the failing status
        // before calling this.
        intent.putExtra("com.MC.Br.un.in.ho.PlaylistManager.extra.STATUS", this.status.name());
        if (afilename != null) {
            intent.putExtra("com.MC.Br.un.in.ho.PlaylistManager.extra.FILENAME", afilename);
        }
        if (aplaylistid != null) {
            intent.putExtra("com.MC.Br.un.in.ho.PlaylistManager.extra.PLAYLIST_ID", aplaylistid);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper acontext) {
        // Each of these helpers reads the saved status, so it reports the last status any run
        // wrote.
        PlaylistStatus status = Audioplayer_1586362587_d79a6624be_PlaylistManager.readStatus(acontext);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper acontext) {
        PlaylistStatus status = Audioplayer_1586362587_d79a6624be_PlaylistManager.readStatus(acontext);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper acontext) {
        PlaylistStatus status = Audioplayer_1586362587_d79a6624be_PlaylistManager.readStatus(acontext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so they all depend on onCreate having run.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save running while the status is SAVING is left to finish; any other file operation in
        // progress is marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            // Stop the running file operation.
            this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.MC.Br.un.in.ho.Audioplayer_1586362587_d79a6624be.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true during the read.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.MC.Br.un.in.ho.PlaylistManager.extra.FILENAME");
                long maxage = intent.getLongExtra("com.MC.Br.un.in.ho.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                Playlist playlist = this.loadPlaylist(filename, maxage);
                // Three sources count as cancellation: the CANCEL flag, the loader just used, and
                // an expander left by an earlier EXPAND in this instance; any of them turns the
                // result into CANCELLED_LOADING, even if a playlist was read.
                if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastloaded = new Intent();
                        broadcastloaded.setAction("com.MC.Br.un.in.ho.Audioplayer_1586362587_d79a6624be.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastloaded.addCategory("android.intent.category.DEFAULT");
                        // The current playlist is set before the broadcast is sent, so receivers
                        // that call getCurrentPlaylist get this playlist.
                        Audioplayer_1586362587_d79a6624be_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcastloaded.putExtra("com.MC.Br.un.in.ho.PlaylistManager.extra.FILENAME", filename);
                        broadcastloaded.putExtra("com.MC.Br.un.in.ho.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastloaded);
                    }
                    return;
                }
                Intent broadcastnotloaded = new Intent();
                broadcastnotloaded.setAction("com.MC.Br.un.in.ho.Audioplayer_1586362587_d79a6624be.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastnotloaded.addCategory("android.intent.category.DEFAULT");
                // The status carries the reason that loadPlaylist left, such as NOT_FOUND, STALE
                // or ERROR_LOADING.
                broadcastnotloaded.putExtra("com.MC.Br.un.in.ho.PlaylistManager.extra.STATUS", this.status.name());
                broadcastnotloaded.putExtra("com.MC.Br.un.in.ho.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(broadcastnotloaded);
                return;
            }
            if ("com.MC.Br.un.in.ho.Audioplayer_1586362587_d79a6624be.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // With no current playlist, the request skips this block and ends at the bare
                // ERROR_EXPANDING report below it.
                Playlist currentPlaylist = Audioplayer_1586362587_d79a6624be_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String playlistid = currentPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing, and getStringArray
                    // needs an existing array resource, so senders must supply all four ids.
                    int filesResId = intent.getIntExtra("com.MC.Br.un.in.ho.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.MC.Br.un.in.ho.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.MC.Br.un.in.ho.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.MC.Br.un.in.ho.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.MC.Br.un.in.ho.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test and then ends as ERROR_SAVING inside
                    // savePlaylist.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.MC.Br.un.in.ho.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedplaylist = null;
                    // A CANCEL that came earlier stops the expand before any resources are read.
                    if (this.cancelled) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, currentPlaylist.id);
                            return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                // The new expander replaces the field before the tracks are added,
                                // so a CANCEL during addTracks reaches it.
                                this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                                if (this.expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

									// Transfer playlist properties
									this.expander.description  = currentPlaylist.description;
									this.expander.author       = currentPlaylist.author;
									this.expander.version      = currentPlaylist.version;
									this.expander.creationTime = currentPlaylist.creationTime;
									
                                    expandedplaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

					// This check runs after build, so a cancel during expansion throws away the
					// built playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistid);
						return;
					}

					if (expandedplaylist != null) {
						// The order is status, AudioService, current playlist, broadcast, then the
						// optional save, whose SAVING and then SAVED or ERROR_SAVING status
						// replaces EXPANDED.
						this.setStatus(PlaylistStatus.EXPANDED);
														
						AudioService.onPlaylistExpanded(expandedplaylist);
						if (expandedplaylist != null) {
							Intent broadcastexpanded = new Intent();
							broadcastexpanded.setAction("com.MC.Br.un.in.ho.Audioplayer_1586362587_d79a6624be.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastexpanded.addCategory("android.intent.category.DEFAULT");
							Audioplayer_1586362587_d79a6624be_PlaylistManager.setCurrentPlaylist(expandedplaylist);
							broadcastexpanded.putExtra("com.MC.Br.un.in.ho.PlaylistManager.extra.PLAYLIST_ID", expandedplaylist.id);
							this.broadcastManager.sendBroadcast(broadcastexpanded);
						}
						if (saveAfterExpanding) {
							this.savePlaylist(expandedplaylist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistid);
					}
					return;
				}
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
            }
            if ("com.MC.Br.un.in.ho.Audioplayer_1586362587_d79a6624be.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // If the current playlist is null, savePlaylist reports ERROR_SAVING.
                Playlist playlist = Audioplayer_1586362587_d79a6624be_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra("com.MC.Br.un.in.ho.PlaylistManager.extra.FILENAME");
                this.savePlaylist(playlist, filename);
                return;
            }
            // CANCEL is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is acted on here, on the main thread, so it takes effect while the worker is
            // still busy instead of waiting in the queue.
            if ("com.MC.Br.un.in.ho.Audioplayer_1586362587_d79a6624be.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
