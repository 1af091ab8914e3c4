package com.MC.Br.un.in.ho;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download, KEY saved at PATH, in the named cache
 * AUDIO_CACHE_FILENAME, which is not the current one: in the copy held in memory if there is one,
 * else in what its file holds (nothing when it has no file yet). The cache is then written to its
 * file. Answers SAVED or ERROR, carrying the request's extras (KEY, PATH, AUTOPLAY, ...).
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * AudioCacheService starts this service with startForegroundService, so it enters the
     * foreground at once, on the channel AudioCacheService created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.MC.Br.un.in.ho.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.MC.Br.un.in.ho.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.MC.Br.un.in.ho.extra.KEY");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = file.exists() ? AudioCacheMap.readFrom(file, AudioCacheService.getDefaultCacheSize())
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            cache.setPath(key, intent.getStringExtra("com.MC.Br.un.in.ho.extra.PATH"));
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.writeTo(file);
            result = "SAVED";
        } catch (IOException | JSONException | RuntimeException e) {
            // answered as ERROR
        }
        Intent localIntent = new Intent("com.MC.Br.un.in.ho.AudioCacheUpdater.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
