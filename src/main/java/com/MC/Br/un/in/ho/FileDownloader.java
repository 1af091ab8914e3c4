package com.MC.Br.un.in.ho;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and answers with local
 * broadcasts: DOWNLOADING once the response is accepted, PROGRESS while the body arrives,
 * then DOWNLOADED, CANCELLED or ERROR. Every answer carries the request's extras, among them
 * FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. A CANCEL for a URI waiting or downloading stops it;
 * a cancelled or failed download leaves no file behind.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.MC.Br.un.in.ho.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.MC.Br.un.in.ho.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.MC.Br.un.in.ho.extra.FROM_URI";
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * URIs handed in and not yet finished, and those of them asked to cancel. Written by
     * onStartCommand on the main thread, read by the worker thread.
     */
    private final Set<String> queuedUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is noted here, as it would otherwise wait behind the download it is meant to stop.
     * It still goes through the queue, so that the service stops once the queue is done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fromUri = (intent != null) ? intent.getStringExtra(EXTRA_FROM_URI) : null;
        if (fromUri != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                if (queuedUris.contains(fromUri)) {
                    cancelledUris.add(fromUri);
                }
            } else {
                queuedUris.add(fromUri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = (intent != null) ? intent.getStringExtra(EXTRA_FROM_URI) : null;
        if (fromUri == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String toPath = intent.getStringExtra("com.MC.Br.un.in.ho.extra.TO_PATH");
        try {
            if (cancelledUris.contains(fromUri)) {
                answer(intent, "CANCELLED", null);
            } else if (toPath == null || toPath.length() == 0) {
                answerError(intent, "No path to download " + fromUri + " to");
            } else {
                download(intent, fromUri, new File(toPath));
            }
        } finally {
            queuedUris.remove(fromUri);
            cancelledUris.remove(fromUri);
        }
    }

    /**
     * The answer goes out only once the connection is closed and any partial file deleted.
     */
    private void download(Intent intent, String fromUri, File toFile) {
        HttpURLConnection connection = null;
        String error = null;
        boolean opened = false;
        boolean complete = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.MC.Br.un.in.ho.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String mimeType = connection.getContentType();
            mimeType = (mimeType != null) ? mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.MC.Br.un.in.ho.extra.UNACCEPTABLE_MIME_TYPES");
            if (code < 200 || code > 299) {
                error = "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri;
            } else if (unacceptable != null && unacceptable.contains(mimeType)) {
                error = "Unacceptable type " + mimeType + ": " + fromUri;
            } else {
                answer(intent, "DOWNLOADING", null);
                long totalBytes = connection.getContentLength();
                long progressBytes = 0;
                long lastProgressTime = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(toFile);
                opened = true;
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while (!cancelledUris.contains(fromUri) && (count = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        long now = System.currentTimeMillis();
                        if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                            lastProgressTime = now;
                            Intent progress = new Intent();
                            progress.putExtra("com.MC.Br.un.in.ho.extra.PROGRESS_BYTES", progressBytes);
                            if (totalBytes > 0) {
                                progress.putExtra("com.MC.Br.un.in.ho.extra.TOTAL_BYTES", totalBytes);
                            }
                            answer(intent, "PROGRESS", progress);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                complete = !cancelledUris.contains(fromUri);
            }
        } catch (IOException | RuntimeException e) {
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (complete) {
            answer(intent, "DOWNLOADED", null);
            return;
        }
        if (opened) {
            toFile.delete();
        }
        if (error != null) {
            answerError(intent, error);
        } else {
            answer(intent, "CANCELLED", null);
        }
    }

    private void answerError(Intent request, String message) {
        Intent error = new Intent();
        error.putExtra("com.MC.Br.un.in.ho.extra.ERROR_MESSAGE", message);
        answer(request, "ERROR", error);
    }

    /**
     * Sends the request's extras, then those of extras over them, under the given answer.
     */
    private void answer(Intent request, String answer, Intent extras) {
        Intent localIntent = new Intent(BROADCAST_PREFIX + answer);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtras(request);
        if (extras != null) {
            localIntent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
