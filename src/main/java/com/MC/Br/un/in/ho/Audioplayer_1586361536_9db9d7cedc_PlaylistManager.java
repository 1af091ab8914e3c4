/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A cancel request is caught in onStartCommand on
 * the main thread, which sets flags that the worker checks. Every step records a PlaylistStatus
 * both in a field and in private shared preferences, so the static getters can read it from any
 * ContextWrapper. A loaded or expanded playlist is kept in the static currentPlaylist, which is
 * what a later expand or save works on.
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

/**
 * The volatile fields are written by the worker thread and read or changed by onStartCommand and
 * onDestroy on the main thread.
 */
public class Audioplayer_1586361536_9db9d7cedc_PlaylistManager extends IntentService {
  /** the current playlist */
  private static Playlist currentPlaylist = null;
  
  /** the object in charge of loading (and saving) the playlist */
  private volatile Playlist.PlaylistLoader loader = null;

  /** the current operation being performed */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /** the broadcast manager */
  private LocalBroadcastManager broadcastManager = null;
  
  /** the object in charge of expanding the playlist */
  private volatile Playlist.PlaylistExpander expander = null;
  
  /** prefix for actions and broadcasts */
  private static final String PREFIX = 
		  "com.MC.Br.un.in.ho.Audioplayer_1586361536_9db9d7cedc.PlaylistManager.";

  /** prefix for intent extras */
  private static final String EXTRA_PREFIX = 
		  "com.MC.Br.un.in.ho.PlaylistManager.";

  /** name of the shared preferences */
  private static final String PREFERENCES_NAME = 
		  "com.MC.Br.un.in.ho.Audioplayer_1586361536_9db9d7cedc.PlaylistManager";

  /** shared preferences key under which the status is stored */
  private static final String STATUS_KEY = "STATUS";

  
  /**
   * Names with "action." are commands sent to this service, and names with "broadcast." are local
   * broadcasts that it sends.
   */
  public static final String PLAYLIST_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String PLAYLIST_NOT_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String LOAD_ACTION = PREFIX + "action.LOAD";
  public static final String PLAYLIST_SAVED_ACTION = PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String SAVE_ACTION = PREFIX + "action.SAVE";
  public static final String EXPAND_ACTION = PREFIX + "action.EXPAND";
  public static final String PLAYLIST_EXPANDED_ACTION = PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String CANCEL_ACTION = PREFIX + "action.CANCEL";
  public static final String ERROR_ACTION = PREFIX + "broadcast.ERROR";
  /** name of the file to be loaded (load), to save to (save) or loaded (expand) */
  public static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  /** id of the playlist loaded or expanded, or of the playlist an error refers to */
  public static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  /**
   * Holds the PlaylistStatus name in error and not-loaded broadcasts, so a receiver can tell apart
   * STALE, NOT_FOUND, ERROR_LOADING and the cancelled states.
   */
  public static final String STATUS = EXTRA_PREFIX + "extra.STATUS";
  /**
   * These extras are read only by the expand branch of onHandleIntent, which defaults each
   * resource id to 0 and SAVE_AFTER_EXPANDING to false.
   */
  private static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  
  /**
   * This is 86,400,000 ms, which still fits in int arithmetic before being widened to long. It is
   * the max age used when a load intent carries no MAX_AGE_MILLISECS extra.
   */
  private static final long ONE_DAY = 24 * 60 * 60 * 1000;
  
  /** if this was cancelled */
  private volatile boolean cancelled = false;
  
  
  public static String getPrefix() {
    return PREFIX;
  }

  
  public Audioplayer_1586361536_9db9d7cedc_PlaylistManager() {
    super(Audioplayer_1586361536_9db9d7cedc_PlaylistManager.class.getSimpleName());
  }
  

  
  /**
  Builds the intent for the load operation.
  @param ctxt the context
  @param fileName the name of the file to be loaded
  @return the built intent (primed with the LOAD action, the 
  filename, and a max age of '0' (i.e.: don't perform this check)
  */
  static Intent createLoadIntent(Context ctxt, String fileName) {
    Intent intent = new Intent(LOAD_ACTION, null, ctxt, 
        Audioplayer_1586361536_9db9d7cedc_PlaylistManager.class);
    intent.putExtra(FILENAME, fileName);
    // It is written as a long so that getLongExtra in onHandleIntent finds it; an int extra under
    // this key would make that call fall back to ONE_DAY.
    intent.putExtra(MAX_AGE_MILLISECS, 0x0L);
    
    return intent;
  }
  
  
  /**
   * Returns the playlist only when it loaded and is fresh; otherwise it returns null and the
   * recorded status tells why. A cancelled loader leaves the status at LOADING for onHandleIntent
   * to replace. The loader is stored in the field so cancel and onDestroy can reach it while load
   * runs.
   */
  private Playlist loadPlaylist(String fileName, long maxAge) {
    Playlist playlist = null;
    
    loader = new Playlist.PlaylistLoader();
    
    if (loader != null) {
      try {
        long startTime = System.currentTimeMillis();
        
        // it loads the playlist...
        loader.load(this, fileName);
        
        // ... and goes on only if the loader neither was cancelled nor failed
        if (!loader.isCancelled() && !loader.isFailed()) {
          // if the playlist is valid, then check and see if it is stale 
          // (too old)
          long age = startTime - loader.timestamp;
          // A maxAge of 0 or less skips the check. With maxAge ONE_DAY and a timestamp 90,000,000
          // ms before startTime, age exceeds 86,400,000 and the result is STALE. A timestamp later
          // than startTime gives a negative age, which also counts as stale.
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            // if it is not, then handle it
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            
            // AudioService is told before PLAYLIST_LOADED is broadcast, and before currentPlaylist
            // is set in onHandleIntent.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return playlist;
  }
  
  
  /**
   * Reads the status that setStatus stored, so it works without a service instance. It returns
   * UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences prefs = 
        wrapper.getSharedPreferences(PREFERENCES_NAME, 
                                     ContextWrapper.MODE_PRIVATE);
    
    if (prefs != null && prefs.contains(STATUS_KEY))
        status = PlaylistStatus.valueOf(
            prefs.getString(STATUS_KEY, 
                            PlaylistStatus.UNKNOWN.name()));
    
    return status;
  }  
  
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
    
  
  static boolean isLoading(ContextWrapper wrapper) {
    PlaylistStatus status = getStatus(wrapper);
        
    // EXPANDING counts as loading here and also as saving in isSaving, because an expansion can
    // end with a save.
    return (status == PlaylistStatus.LOADING|| 
            status == PlaylistStatus.EXPANDING);
  }

  
  static boolean isExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = getStatus(wrapper);
        
    return (status == PlaylistStatus.EXPANDING);
  }
    
  
  static boolean isSaving(ContextWrapper wrapper) {
    PlaylistStatus status = getStatus(wrapper);
        
    return (status == PlaylistStatus.SAVING || 
            status == PlaylistStatus.EXPANDING);
  }

  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  
  /**
   * Always call this before broadcastError or a not-loaded broadcast, because those read the
   * status field.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    
    putStatus(STATUS_KEY, status);
  }
  
  
  private void putStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = 
        getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so a receiver that calls getStatus after the following
        // broadcast sees this value.
        editor.commit();
      }
    }
  }
  
  
  private void broadcastPlaylistSaved(String fileName) {
    Intent intent = new Intent();
    
    intent.setAction(PLAYLIST_SAVED_ACTION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(FILENAME, fileName);
    
    broadcastManager.sendBroadcast(intent);
  }
  
  
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    
    intent.setAction(ERROR_ACTION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(STATUS, status.name());
    if (fileName != null)
      intent.putExtra(FILENAME, fileName);
    if (playlistId != null)
      intent.putExtra(PLAYLIST_ID, playlistId);
    
    broadcastManager.sendBroadcast(intent);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  
  /**
  Handles clean up before service destruction.
  */
  @Override
  public void onDestroy() {
    /*
     Cancels any loading (unless the playlist is being saved) or expansion 
     that is still pending or running.
    */
    if (status != PlaylistStatus.SAVING) {
      // A save is left to finish when the service is destroyed; only a load or an expansion that
      // is still in progress is stopped.
      if (loader != null && (loader.isSaving() || loader.isLoading()))
        loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
    }
    
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();

    super.onDestroy();
  }
  
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // if it's a cancel command, it only needs to change the flag to 
    // cancelled and tell the loading/expansion tasks to stop working
    String action = (intent != null ? intent.getAction() : null);
    
    if (intent != null) {
      // This runs on the main thread while onHandleIntent may be busy, so it only flips flags that
      // the worker checks. The intent is still passed to super and queued, and the worker ignores
      // it when it arrives.
      if (CANCEL_ACTION.equals(action)) {
        cancelled = true;
        
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        
        if (expander != null)
          expander.cancel();
        
        stopSelf();
      }
    }
    
    return super.onStartCommand(intent, flags, startId);
  }
  
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      
      // A missing max-age extra means ONE_DAY, while createLoadIntent sends 0 to turn the check
      // off.
      if (LOAD_ACTION.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        
        String fileName = intent.getStringExtra(FILENAME);
        long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 
                                          ONE_DAY);
        
        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        } else {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          
          // Cancellation wins over any result: even a playlist that loaded is discarded and
          // reported as CANCELLED_LOADING.
          if (cancelled || 
              (loader != null && loader.isCancelled()) || 
              (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else {
            // A null playlist with no cancel means the status is STALE, NOT_FOUND or
            // ERROR_LOADING, as set in loadPlaylist.
            if (playlist == null) {
              Intent notLoadedIntent = new Intent();
              
              notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              notLoadedIntent.putExtra(STATUS, status.name());
              notLoadedIntent.putExtra(FILENAME, fileName);
              
              broadcastManager.sendBroadcast(notLoadedIntent);
            } else {
              if (playlist != null) {
                Intent loadedIntent = new Intent();
                
                loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                loadedIntent.putExtra(FILENAME, fileName);
                loadedIntent.putExtra(PLAYLIST_ID, playlist.id);
                
                broadcastManager.sendBroadcast(loadedIntent);
              }
            }
          }
        }
      } else if (EXPAND_ACTION.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        
        // Expansion works on the playlist from the last load or expand. If there is none, the
        // outer else reports ERROR_EXPANDING with no id.
        Playlist playlist = currentPlaylist;

        if (playlist != null) {
          String playlistId = playlist.id;
      
          int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
          String fileName = intent.getStringExtra(FILENAME);
          // Saving needs both a non-empty name test to pass and the flag to be true; savePlaylist
          // itself rejects a null name.
          boolean saveAfterExpanding =  (!"".equals(fileName) && 
                                 intent.getBooleanExtra(SAVE_AFTER_EXPANDING, 
                                                        false));
                
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {        
            Resources resources = getResources();
          
            if (resources != null) { 
              // The expander starts from the current id and name, and copies description, author,
              // version and creation time from the current playlist. addTracks takes the four
              // parallel resource arrays, and build returns the new playlist that replaces the
              // current one.
              expander = 
                  new Playlist.PlaylistExpander(playlist.id, playlist.name);

              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = 
                    resources.getStringArray(descriptionsResId);
                String[] trackTypes = 
                    resources.getStringArray(trackTypesResId);
              
                expander.description = playlist.description;
                expander.author = playlist.author;
                expander.version = playlist.version;
                expander.creationTime = playlist.creationTime;
              
                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              } else
                playlist = null;
            } else
              playlist = null;
          }
        
          // The expander is checked for cancellation after the work, because onStartCommand can
          // cancel it while addTracks or build is running.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);          
            broadcastError(null, playlistId);
          } else {
            if (playlist != null) {
              setStatus(PlaylistStatus.EXPANDED);

              // AudioService is notified before PLAYLIST_EXPANDED is broadcast, and before the
              // optional save, which then reports by itself.
              AudioService.onPlaylistExpanded(playlist);
          
              if (playlist != null) {
                Intent playlistExpandedIntent = new Intent();
              
                playlistExpandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                playlistExpandedIntent.putExtra(PLAYLIST_ID, playlist.id);
              
                broadcastManager.sendBroadcast(playlistExpandedIntent);
              }
          
              if (saveAfterExpanding)
                savePlaylist(playlist, fileName);
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (SAVE_ACTION.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        // This saves whatever currentPlaylist holds at the time. A null playlist or an empty name
        // ends as ERROR_SAVING with an error broadcast.
        savePlaylist(currentPlaylist,
                     intent.getStringExtra(FILENAME));
      } else if (CANCEL_ACTION.equals(action))
        ;     // ignore cancel commands anywhere but at start command
    }
  }
  

    /**
     * Status goes SAVING and then SAVED, or ERROR_SAVING. Success sends PLAYLIST_SAVED and returns
     * early, so only failures reach broadcastError at the end. The new loader replaces the field
     * so that onDestroy sees a save in progress.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    if (playlist == null || fileName == null || "".equals(fileName))
      setStatus(PlaylistStatus.ERROR_SAVING);
    else {
      setStatus(PlaylistStatus.SAVING);

      loader = new Playlist.PlaylistLoader(playlist);
        
      if (loader != null) {
        try {
          loader.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          
          broadcastPlaylistSaved(fileName);
          return;
        } catch (IOException ioe) {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
        }
      }
      else
        return;
    }
    
    broadcastError(fileName, null);
  }
    
}
