/*
 * Exercises AudioCacheService under Robolectric against a local HTTP server that serves a
 * 20000-byte body. The server sends the first 1000 bytes at once and, for paths starting with
 * /slow, holds the rest until the release latch opens. setUp starts the service with a START
 * intent and binds it to reach its AudioCacheApi. Each helper service it asks for is taken off the
 * application's started-service queue by runNext, in the order the test expects. Local broadcasts
 * pile up in sent, await idles the main looper until a condition holds, and tearDown undoes the
 * shared static and system state.
 */
package com.MC.Br.un.in.ho;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** AudioCacheService's jobs, as Android starts and binds it, with its helper services run as Android would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action, broadcast and extra name below, e.g. P + "extra.FROM_URI".
     */
    private static final String P = "com.MC.Br.un.in.ho.";
    /**
     * Filled in setUp with each index cast to byte, so the values wrap every 256 bytes and a byte
     * written out of order fails the array comparisons.
     */
    private static final byte[] BODY = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every local broadcast the receiver got, in arrival order; the sent(String) helper filters
     * and formats them.
     */
    private final List<Intent> sent = new ArrayList<>();
    /**
     * Helper-service controllers started by runNext or by hand, destroyed in tearDown after the
     * main service.
     */
    private final List<ServiceController<?>> started = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };
    /**
     * Holds the /slow handler after its first 1000 bytes; tests open it to let the body finish,
     * and tearDown always opens it so no server thread waits out its 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Accept header of the latest request; volatile because a server pool thread writes it and the
     * test thread reads it.
     */
    private volatile String accept;
    /**
     * Two threads let two requests be served at once, as when the held /slow download and the
     * /page.html request overlap.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(2);
    private HttpServer server;
    private String base;
    /**
     * The JVM's own java.io.tmpdir, put back in tearDown.
     */
    private String tmpdir;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private AudioCacheApi api;

    @Before
    public void setUp() throws Exception {
        // What Android does when it starts the app: java.io.tmpdir is the app's cache directory.
        tmpdir = System.getProperty("java.io.tmpdir");
        // Restored from tmpdir in tearDown so the change does not leak into later tests.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, read back into base once the server runs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // Only paths ending in .html get an HTML type, which the tests expect the service to
            // refuse; every other path is served as MPEG audio.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is the full 20000 bytes, which the progress test expects as the
            // notification's maximum.
            exchange.sendResponseHeaders(200, BODY.length);
            OutputStream out = exchange.getResponseBody();
            // The first 1000 bytes are flushed before any wait, so a held download can already
            // reach DOWNLOADING and show progress.
            out.write(BODY, 0, 1000);
            out.flush();
            if (path.startsWith("/slow")) {
                try {
                    // Waits at most 10 seconds; on timeout the handler goes on and sends the rest
                    // anyway.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // shutdownNow interrupts pool threads; the flag is kept set so the thread can
                    // stop.
                    Thread.currentThread().interrupt();
                }
            }
            out.write(BODY, 1000, BODY.length - 1000);
            out.close();
        });
        server.setExecutor(pool);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        // One entry per broadcast action the tests look for, each under P +
        // "AudioCache.broadcast.".
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "STATUS_CHANGE", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent's categories must all appear in the filter, so this lets broadcasts that carry
        // the default category match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        // Creates the service and delivers START as start id 1; later intents use ids 2 and 3.
        controller = Robolectric.buildService(AudioCacheService.class, action("START")).create().startCommand(0, 1);
        service = controller.get();
        // Binding hands back a LocalBinder whose service is used through AudioCacheApi; the cast
        // is unchecked.
        api = ((LocalBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    @After
    public void tearDown() {
        // Opened first so a handler still waiting on /slow finishes before the server stops and
        // the pool is shut down.
        release.countDown();
        server.stop(0);
        pool.shutdownNow();
        // LocalBroadcastManager outlives the test: take this test's receivers off it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
        for (ServiceController<?> c : started) {
            c.destroy();
        }
        // AudioCacheService holds named caches statically, so a and b are cleared for the next
        // test.
        for (String name : new String[] {"a", "b"}) {
            AudioCacheService.putCache(name, null);
        }
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private static Intent action(String name) {
        return new Intent(P + "AudioCache.action." + name).setClass(RuntimeEnvironment.getApplication(), AudioCacheService.class);
    }

    /** Starts the next service AudioCacheService asked for, as Android would. */
    private <T extends android.app.Service> ServiceController<T> runNext(Class<T> type) {
        // Removes the oldest queued start request; the assert fails if a different service was
        // asked for, and a NullPointerException follows if none was.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Started with id 1 like a fresh service and kept in started for tearDown.
        ServiceController<T> c = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        started.add(c);
        return c;
    }

    /** Runs the main looper until done holds; the helper services work on their own threads. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Ten-second limit; each round idles the main looper so posted work and broadcasts run,
        // then checks done.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // The failure message lists every recorded broadcast, showing how far the flow got.
            assertTrue("timed out, sent " + sent, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Formats one action's broadcasts: with a FILE extra as "file:status", e.g. "k:QUEUED",
     * otherwise as "fromUri>toPath".
     */
    private List<String> sent(String action) {
        List<String> values = new ArrayList<>();
        for (Intent intent : sent) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
                String file = intent.getStringExtra(P + "extra.FILE");
                values.add(file != null ? file + ":" + intent.getStringExtra(P + "extra.STATUS")
                        : intent.getStringExtra(P + "extra.FROM_URI") + ">" + intent.getStringExtra(P + "extra.TO_PATH"));
            }
        }
        return values;
    }

    private String download(String path) throws Exception {
        String url = base + path;
        // Sent as a DOWNLOAD intent with start id 2, through onStartCommand rather than the bound
        // api.
        controller.withIntent(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", url)).startCommand(0, 2);
        runNext(FileDownloader.class);
        await(() -> api.getCacheItem(url).status == CacheItem.Status.DOWNLOADED);
        return url;
    }

    private String startSlowDownload() throws Exception {
        String url = base + "/slow/track.mp3";
        assertTrue(api.download(url));
        runNext(FileDownloader.class);
        // With the rest of the body held by the latch, the item stays DOWNLOADING until the test
        // opens release.
        await(() -> api.getCacheItem(url).status == CacheItem.Status.DOWNLOADING);
        return url;
    }

    @Test
    public void downloadEndsInDownloadedAndTheSameAddressAgainIsAlreadyInCache() throws Exception {
        String url = download("/music/song.mp3");
        String path = api.getFilePath(url);
        assertEquals(api.getCachePath(), new File(path).getParent());
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", accept);
        assertTrue(api.isCached(url));
        assertEquals(path, api.getItemPath(url));
        assertEquals(List.of(url + ">" + path), sent("DOWNLOADED"));
        assertFalse(service.isPending(url));
        // Foreground ends once the only download is done.
        assertTrue(shadowOf(service).isForegroundStopped());

        // The second request for a cached address is expected to answer ALREADY_IN_CACHE with the
        // same path, start no downloader and leave the item READY.
        assertTrue(api.download(url));
        await(() -> sent("ALREADY_IN_CACHE").equals(List.of(url + ">" + path)));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.Status.READY, api.getCacheItem(url).status);
        assertTrue("no download is under way", shadowOf(service).isForegroundStopped());
    }

    /**
     * Refused both through the api and as an intent with no FROM_URI extra: nothing is started and
     * no foreground notification appears.
     */
    @Test
    public void emptyAddressIsRefused() {
        assertFalse(api.download(""));
        controller.withIntent(action("DOWNLOAD")).startCommand(0, 2);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void htmlAnswerEndsInErrorAndReleasesTheDownload() throws Exception {
        String url = base + "/page.html";
        assertTrue(api.download(url));
        runNext(FileDownloader.class);
        await(() -> api.getCacheItem(url).status == CacheItem.Status.ERROR);
        // "url:null" means the ERROR broadcast carries the address as its FILE extra and no STATUS
        // extra.
        assertEquals(List.of(url + ":null"), sent("ERROR"));
        Intent error = sent.stream().filter(i -> i.getAction().equals(P + "AudioCache.broadcast.ERROR")).findFirst().get();
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").startsWith("Unacceptable type text/html"));
        assertFalse(api.isCached(url));
        assertFalse(new File(api.getFilePath(url)).exists());
        assertFalse(service.isPending(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDownloadEndsInCancelledAndReleasesTheDownload() throws Exception {
        String url = startSlowDownload();
        // The slow download's FileDownloader, the first helper this test started.
        ServiceController<?> downloader = started.get(0);
        api.cancelDownload(url);
        // cancelDownload asks for FileDownloader again with a CANCEL action, which is then
        // delivered to the running instance as start id 2.
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        downloader.withIntent(cancel).startCommand(0, 2);
        // Opened so the held transfer can resume and the downloader can end with CANCELLED.
        release.countDown();
        await(() -> api.getCacheItem(url).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(api.getFilePath(url)).exists());
        assertFalse(api.isCached(url));
        assertFalse(service.isPending(url));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(sent("DOWNLOADED").isEmpty());
    }

    @Test
    public void foregroundLastsUntilTheLastDownloadEnds() throws Exception {
        // A held download and a refused HTML one overlap; the failed one must not end foreground
        // while the held one is still pending.
        String slow = startSlowDownload();
        String page = base + "/page.html";
        assertTrue(api.download(page));
        runNext(FileDownloader.class);
        await(() -> api.getCacheItem(page).status == CacheItem.Status.ERROR);
        assertFalse(shadowOf(service).isForegroundStopped());
        assertTrue(service.isPending(slow));
        release.countDown();
        await(() -> api.isCached(slow));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.isPending(slow));
    }

    @Test
    public void downloadNotificationShowsProgress() throws Exception {
        // Waits until the held download's first 1000 bytes show as progress above zero.
        String url = startSlowDownload();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(manager).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
        assertEquals(BODY.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(new File(api.getFilePath(url)).getName(), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.status_downloading), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        release.countDown();
        await(() -> api.isCached(url));
    }

    @Test
    public void deleteRemovesTheFileAndSendsDeleted() throws Exception {
        String url = download("/song.mp3");
        String path = api.getFilePath(url);
        // DELETE arrives as start id 3, after the DOWNLOAD sent as start id 2.
        controller.withIntent(action("DELETE").putExtra(P + "extra.FROM_URI", url)).startCommand(0, 3);
        await(() -> sent("DELETED").equals(List.of(url + ">" + path)));
        assertFalse(new File(path).exists());
        assertFalse(api.isCached(url));
        // Deleting leaves the item in the cache, back at READY.
        assertEquals(CacheItem.Status.READY, api.getCacheItem(url).status);
    }

    @Test
    public void saveCacheThenLoadCacheRoundTripsTheItems() throws Exception {
        // Selecting a starts a loader, which reports ERROR because no file named a exists yet; the
        // items set next go into cache a.
        api.selectCache("a");
        runNext(AudioCacheLoader.class);
        await(() -> sent("ERROR").size() == 1); // no file named a yet
        api.setItemValueAndStatus("k1", 7, CacheItem.Status.DOWNLOADED);
        api.setItemFlag("k1", true);
        api.setItemValue("k2", 8);

        controller.withIntent(action("SAVE_CACHE")).startCommand(0, 2);
        // The saver is expected to run in the foreground, checked through its last foreground
        // notification.
        assertNotNull(shadowOf(runNext(AudioCacheSaver.class).get()).getLastForegroundNotification());
        await(() -> sent("SAVED").size() == 1);
        // Kept to tell, by identity, when the loader has replaced the static cache for a.
        AudioCacheMap saved = AudioCacheService.getCache("a");

        controller.withIntent(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "a")).startCommand(0, 3);
        runNext(AudioCacheLoader.class);
        // Compares references, so this waits for a new map object under a, not for different
        // contents.
        await(() -> AudioCacheService.getCache("a") != saved);
        AudioCacheMap loaded = AudioCacheService.getCache("a");
        assertEquals(7, loaded.getItem("k1").value);
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus("k1"));
        assertTrue(loaded.isCached("k1"));
        assertEquals(8, loaded.getItem("k2").value);
        await(() -> sent("LOADED").size() == 1);
        assertEquals(7, api.getCacheItem("k1").value);
    }

    @Test
    public void selectCacheAndMergeAndDeleteCacheSwitchAndMergeCaches() throws Exception {
        // Set before any cache is selected, so it lands in the unnamed cache.
        api.setItemValue("u0", 9);
        api.selectCache("a");
        runNext(AudioCacheLoader.class);
        await(() -> sent("ERROR").size() == 1);
        assertEquals("the unnamed cache's items go into the first cache selected", 9, api.getCacheItem("u0").value);
        api.setItemValue("u1", 1);
        api.setItemValue("u2", 2);

        // Switching to b first saves a, then tries to load b, which has no file: one SAVED and a
        // second ERROR.
        api.selectCache("b");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        await(() -> sent("SAVED").size() == 1 && sent("ERROR").size() == 2);
        assertFalse(api.hasItem("u1"));
        api.setItemValue("u3", 3);

        // Merging a loads its saved file into the current cache b and deletes the file; afterwards
        // a has no static cache entry.
        api.mergeAndDeleteCache("a");
        runNext(AudioCacheLoader.class);
        File fileA = app.getFileStreamPath("a");
        await(() -> sent("LOADED").size() == 1 && !fileA.exists());
        assertEquals(1, api.getCacheItem("u1").value);
        assertEquals(2, api.getCacheItem("u2").value);
        assertEquals(3, api.getCacheItem("u3").value);
        assertNull(AudioCacheService.getCache("a"));
        assertTrue(AudioCacheService.checkCache(app, "a"));
        api.mergeAndDeleteCache("a");
        assertNull("a name marked not found is not loaded again", shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadFinishedForAnotherCacheIsRecordedByTheUpdater() throws Exception {
        // Same start as above: a is selected and empty.
        api.selectCache("a");
        runNext(AudioCacheLoader.class);
        await(() -> sent("ERROR").size() == 1); // no file named a yet
        String url = base + "/song.mp3";
        assertTrue(api.download(url));
        // The downloader's start request is taken but not run yet, so the download finishes only
        // after the switch to b.
        Intent download = shadowOf(app).getNextStartedService();
        api.selectCache("b");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        await(() -> sent("SAVED").size() == 1 && sent("ERROR").size() == 2);

        // Run by hand from the saved request, since runNext would take whatever is queued next.
        started.add(Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1));
        // Peeking leaves the request queued for runNext, which then expects AudioCacheUpdater.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        assertNotNull(shadowOf(runNext(AudioCacheUpdater.class).get()).getLastForegroundNotification());
        await(() -> sent("DOWNLOADED").size() == 1);
        String path = download.getStringExtra(P + "extra.TO_PATH");
        assertEquals(url + ">" + path, sent("DOWNLOADED").get(0));
        assertTrue(new File(path).exists());
        // The finished download is not added to the current cache b; it is expected in a's file
        // and a's static cache instead.
        assertFalse(api.hasItem(url));
        assertFalse(service.isPending(url));
        AudioCacheMap onDisk = AudioCacheMap.readFrom(app.getFileStreamPath("a"), 10);
        assertTrue(onDisk.isCached(url));
        assertEquals(path, onDisk.getFilePath(url));
        assertEquals(CacheItem.Status.DOWNLOADED, AudioCacheService.getCache("a").getStatus(url));
    }

    @Test
    public void boundItemCallsWorkAndEachStatusChangeIsBroadcast() throws Exception {
        // Setting a status the item already has sends no STATUS_CHANGE, so QUEUED twice and ERROR
        // once give two broadcasts; flag and value changes add none.
        api.setItemValueAndStatus("k", 5, CacheItem.Status.QUEUED);
        api.setItemStatus("k", CacheItem.Status.QUEUED);
        api.setItemStatus("k", CacheItem.Status.ERROR);
        api.setItemFlag("k", true);
        api.setItemValue("k", 6);
        await(() -> sent("STATUS_CHANGE").size() == 2);
        assertEquals(List.of("k:QUEUED", "k:ERROR"), sent("STATUS_CHANGE"));
        CacheItem item = api.getCacheItem("k");
        assertEquals(6, item.value);
        assertEquals(CacheItem.Status.ERROR, item.status);
        assertTrue(api.hasItem("k") && api.isCached("k"));
        assertFalse(api.hasItem("other") || api.isCached("other"));
        // An address with no item comes back unchanged from getItemPath.
        assertEquals("other", api.getItemPath("other"));
        assertEquals(new File(app.getCacheDir(), "audio_cache").getPath(), api.getCachePath());
    }

    @Test
    public void unreadableCacheFileEndsInError() throws Exception {
        // Written to the path selectCache("a") reads, the same name the other tests check with
        // getFileStreamPath.
        try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("a"))) {
            out.write("not json".getBytes("UTF-8"));
        }
        api.selectCache("a");
        runNext(AudioCacheLoader.class);
        await(() -> sent("ERROR").size() == 1);
        // A LOAD_CACHE with no FILENAME extra is then expected to start a loader for a again.
        controller.withIntent(action("LOAD_CACHE")).startCommand(0, 2);
        assertEquals("the failed load freed the name for another", "a",
                shadowOf(app).getNextStartedService().getStringExtra(P + "extra.FILENAME"));
    }
}
