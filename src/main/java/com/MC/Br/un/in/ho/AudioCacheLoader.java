package com.MC.Br.un.in.ho;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file getFileStreamPath(FILENAME), puts what it read with
 * AudioCacheService.putCache, then answers LOADED; FILE_NOT_FOUND when there is no such file,
 * ERROR when it cannot be read. Every answer carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.MC.Br.un.in.ho.extra.FILENAME");
        String result;
        try {
            AudioCacheMap cache = AudioCacheMap.readFrom(getFileStreamPath(filename), AudioCacheService.getDefaultCacheSize());
            AudioCacheService.putCache(filename, cache);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | RuntimeException e) {
            result = "ERROR";
        }
        Intent localIntent = new Intent("com.MC.Br.un.in.ho.AudioCacheLoader.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.MC.Br.un.in.ho.extra.FILENAME", filename);
        localIntent.putExtra("com.MC.Br.un.in.ho.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.MC.Br.un.in.ho.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
