/*
 * Drives ten IntentService playlist managers the way Android starts them, with one parameterized
 * row per class, and checks the loader and expander rules they rest on. Each row gives a class,
 * its action prefix and functions that read its status and get or set its current playlist. These
 * method references have no receiver, so the current playlist is held statically, and the setup
 * clears it before each test. Every test builds intents and passes them through run, which queues
 * them on the service's worker looper and then delivers the local broadcasts. It then checks the
 * collected broadcast names, the status, the extras and the saved file.
 */
package com.MC.Br.un.in.ho;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The ten playlist services, started as Android starts them, and the loader and expander rules
 * they rest on.
 */
@RunWith(Enclosed.class)
public class PlaylistManagerTest {
    /**
     * Every intent extra key is this prefix plus a name, as in EXTRA + "FILENAME"; the services
     * and extra() must agree on it.
     */
    static final String EXTRA = "com.MC.Br.un.in.ho.PlaylistManager.extra.";
    static final String FILE = "playlist.json";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000; the tests stamp files 2 * DAY old or DAY / 24,
     * one hour, away from now.
     */
    static final long DAY = 86400000L;

    /**
     * Each test runs once per row of rows(), named by the row's first element, the simple class
     * name.
     */
    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class Services {
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static List<Object[]> rows() {
            // The classes name their accessors differently (getStatus or readStatus,
            // getCurrentPlaylist or getLoadedPlaylist, getActionPrefix, getPrefix or
            // getPackagePrefix), so each row adapts them to the same three function shapes.
            return Arrays.asList(
                row(AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.getActionPrefix(),
                    AudioplayerPlaylistManager::getStatus, AudioplayerPlaylistManager::getLoadedPlaylist, AudioplayerPlaylistManager::setLoadedPlaylist),
                row(Audioplayer_1586361133_91aa53122f_PlaylistManager.class, Audioplayer_1586361133_91aa53122f_PlaylistManager.getActionPrefix(),
                    Audioplayer_1586361133_91aa53122f_PlaylistManager::readStatus, Audioplayer_1586361133_91aa53122f_PlaylistManager::getCurrentPlaylist, Audioplayer_1586361133_91aa53122f_PlaylistManager::setCurrentPlaylist),
                row(Audioplayer_1586361412_0b86f290a0_PlaylistManager.class, Audioplayer_1586361412_0b86f290a0_PlaylistManager.getPrefix(),
                    Audioplayer_1586361412_0b86f290a0_PlaylistManager::getStatus, Audioplayer_1586361412_0b86f290a0_PlaylistManager::getCurrentPlaylist, Audioplayer_1586361412_0b86f290a0_PlaylistManager::setCurrentPlaylist),
                row(Audioplayer_1586361536_9db9d7cedc_PlaylistManager.class, Audioplayer_1586361536_9db9d7cedc_PlaylistManager.getPrefix(),
                    Audioplayer_1586361536_9db9d7cedc_PlaylistManager::getStatus, Audioplayer_1586361536_9db9d7cedc_PlaylistManager::getCurrentPlaylist, Audioplayer_1586361536_9db9d7cedc_PlaylistManager::setCurrentPlaylist),
                row(Audioplayer_1586361805_82752f937b_PlaylistManager.class, Audioplayer_1586361805_82752f937b_PlaylistManager.getActionPrefix(),
                    Audioplayer_1586361805_82752f937b_PlaylistManager::getStatus, Audioplayer_1586361805_82752f937b_PlaylistManager::getCurrentPlaylist, Audioplayer_1586361805_82752f937b_PlaylistManager::setCurrentPlaylist),
                row(Audioplayer_1586362213_38bb3aba67_PlaylistManager.class, Audioplayer_1586362213_38bb3aba67_PlaylistManager.getActionPrefix(),
                    Audioplayer_1586362213_38bb3aba67_PlaylistManager::getStatus, Audioplayer_1586362213_38bb3aba67_PlaylistManager::getCurrentPlaylist, Audioplayer_1586362213_38bb3aba67_PlaylistManager::setCurrentPlaylist),
                row(Audioplayer_1586362587_d79a6624be_PlaylistManager.class, Audioplayer_1586362587_d79a6624be_PlaylistManager.getPackagePrefix(),
                    Audioplayer_1586362587_d79a6624be_PlaylistManager::readStatus, Audioplayer_1586362587_d79a6624be_PlaylistManager::getCurrentPlaylist, Audioplayer_1586362587_d79a6624be_PlaylistManager::setCurrentPlaylist),
                row(Audioplayer_1586363078_ea8692867c_PlaylistManager.class, Audioplayer_1586363078_ea8692867c_PlaylistManager.getActionPrefix(),
                    Audioplayer_1586363078_ea8692867c_PlaylistManager::readStatus, Audioplayer_1586363078_ea8692867c_PlaylistManager::getCurrentPlaylist, Audioplayer_1586363078_ea8692867c_PlaylistManager::setCurrentPlaylist),
                row(Audioplayer_1586366019_c275f03249_PlaylistManager.class, Audioplayer_1586366019_c275f03249_PlaylistManager.getPrefix(),
                    Audioplayer_1586366019_c275f03249_PlaylistManager::getStatus, Audioplayer_1586366019_c275f03249_PlaylistManager::getCurrentPlaylist, Audioplayer_1586366019_c275f03249_PlaylistManager::setCurrentPlaylist),
                row(Audioplayer_1586366764_117fbf4bbd_PlaylistManager.class, Audioplayer_1586366764_117fbf4bbd_PlaylistManager.getActionPrefix(),
                    Audioplayer_1586366764_117fbf4bbd_PlaylistManager::readStatus, Audioplayer_1586366764_117fbf4bbd_PlaylistManager::getLoadedPlaylist, Audioplayer_1586366764_117fbf4bbd_PlaylistManager::setLoadedPlaylist));
        }

        static Object[] row(Class<? extends IntentService> cls, String prefix, Function<ContextWrapper, PlaylistStatus> status,
                Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
            // The element order must match the constructor's parameters; the leading name is only
            // used for the test's display name.
            return new Object[] {cls.getSimpleName(), cls, prefix, status, current, setCurrent};
        }

        private final Class<? extends IntentService> cls;
        private final String prefix;
        private final Function<ContextWrapper, PlaylistStatus> status;
        private final Supplier<Playlist> current;
        private final Consumer<Playlist> setCurrent;
        /**
         * Broadcasts in delivery order; run clears it, so assertions see only the last run's
         * broadcasts and index 0 is the first of them.
         */
        private final List<Intent> received = new ArrayList<>();
        private Application app;

        public Services(String name, Class<? extends IntentService> cls, String prefix, Function<ContextWrapper, PlaylistStatus> status,
                Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
            this.cls = cls;
            this.prefix = prefix;
            this.status = status;
            this.current = current;
            this.setCurrent = setCurrent;
        }

        @Before
        public void listen() {
            app = RuntimeEnvironment.getApplication();
            // A fresh manager for this test's application, as in a new process.
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
            IntentFilter filter = new IntentFilter();
            // The services broadcast prefix + "broadcast." + name; assertBroadcasts strips that
            // same head back off.
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                filter.addAction(prefix + "broadcast." + b);
            // An intent matches a filter only if the filter holds every category the intent
            // carries, so the default category is added to let broadcasts that carry it through.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    received.add(intent);
                }
            }, filter);
            // Clears the statically held current playlist so a test never starts with one left
            // behind.
            setCurrent.accept(null);
        }

        @Test
        public void loadOfMissingFileIsNotFound() {
            // A max age of 0 sets no age limit, so only the missing file decides the outcome; the
            // service echoes the filename back.
            run(load("missing.json", 0L));
            assertBroadcasts(PlaylistStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED");
            assertEquals("NOT_FOUND", extra(0, "STATUS"));
            assertEquals("missing.json", extra(0, "FILENAME"));
        }

        @Test
        public void expandWithSaveBroadcastsExpandedThenSavedAndWritesTheFile() {
            setCurrent.accept(seed());
            run(expand(FILE));
            assertBroadcasts(PlaylistStatus.SAVED, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
            assertEquals("list-1", extra(0, "PLAYLIST_ID"));
            assertEquals(FILE, extra(1, "FILENAME"));
            assertExpanded(current.get());
            // The expanded playlist is also registered, as the same object, in AudioService's
            // static playlists map under its id.
            assertSame(current.get(), ReflectionHelpers.<Map<String, Playlist>>getStaticField(AudioService.class, "playlists").get("list-1"));
            assertTrue(app.getFileStreamPath(FILE).length() > 0);
        }

        @Test
        public void loadGivesTheSavedTracksFreshAndStalePastMaxAge() throws Exception {
            setCurrent.accept(seed());
            run(expand(FILE));
            setCurrent.accept(null);
            // The current playlist is cleared first, so the FRESH result and its tracks can only
            // come from the file just saved.
            run(load(FILE, 0L));
            assertBroadcasts(PlaylistStatus.FRESH, "PLAYLIST_LOADED");
            assertEquals("list-1", extra(0, "PLAYLIST_ID"));
            assertEquals(FILE, extra(0, "FILENAME"));
            assertExpanded(current.get());

            // Two days old against a one-day limit makes the second load STALE, which is reported
            // as PLAYLIST_NOT_LOADED.
            stamp(System.currentTimeMillis() - 2 * DAY);
            run(load(FILE, DAY));
            assertBroadcasts(PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED");
            assertEquals("STALE", extra(0, "STATUS"));
        }

        @Test
        public void saveWritesTheCurrentPlaylist() {
            Playlist playlist = seed();
            AudioItem item = new AudioItem();
            item.title = "Only";
            item.uri = "http://localhost:8600/tracks/evening.wav";
            // The current playlist is saved as set, not expanded, so the reloaded file holds
            // exactly this one track.
            playlist.tracks.add(item);
            setCurrent.accept(playlist);
            run(intent("SAVE", FILE));
            assertBroadcasts(PlaylistStatus.SAVED, "PLAYLIST_SAVED");
            assertEquals(FILE, extra(0, "FILENAME"));

            setCurrent.accept(null);
            run(load(FILE, 0L));
            Playlist read = current.get();
            assertEquals(1, read.tracks.size());
            assertEquals("Only", read.tracks.get(0).title);
            assertEquals(item.uri, read.tracks.get(0).uri);
            assertEquals("Morning list", read.name);
        }

        @Test
        public void emptyOrMissingNamesAndPlaylistsAreErrors() {
            run(load("", 0L));
            assertBroadcasts(PlaylistStatus.ERROR_LOADING, "ERROR");
            assertEquals("ERROR_LOADING", extra(0, "STATUS"));
            // A null filename leaves the FILENAME extra out entirely, which also ends as
            // ERROR_LOADING.
            run(load(null, 0L));
            assertBroadcasts(PlaylistStatus.ERROR_LOADING, "ERROR");
            run(intent("SAVE", FILE)); // nothing current to save
            assertBroadcasts(PlaylistStatus.ERROR_SAVING, "ERROR");
            run(expand(FILE)); // nothing current to expand
            assertBroadcasts(PlaylistStatus.ERROR_EXPANDING, "ERROR");

            setCurrent.accept(seed());
            // With a playlist current, only the empty name is left to make the save fail.
            run(intent("SAVE", ""));
            assertBroadcasts(PlaylistStatus.ERROR_SAVING, "ERROR");
            assertEquals("ERROR_SAVING", extra(0, "STATUS"));
            run(expand("")); // an empty name turns saving after expanding off
            assertBroadcasts(PlaylistStatus.EXPANDED, "PLAYLIST_EXPANDED");
            // The expanded playlist was never written under this name, so nothing was saved.
            assertFalse(app.getFileStreamPath(FILE).exists());
        }

        @Test
        public void loadHonoursMaxAgeAndRejectsUnreadableFiles() throws Exception {
            setCurrent.accept(seed());
            run(expand(FILE));
            long now = System.currentTimeMillis();
            stamp(now - 2 * DAY);
            assertLoad(load(FILE, 0L), PlaylistStatus.FRESH); // 0: no age limit
            assertLoad(load(FILE, null), PlaylistStatus.STALE); // no extra: one day
            // One hour old is within the default one-day limit, so a load without the extra is
            // FRESH.
            stamp(now - DAY / 24);
            assertLoad(load(FILE, null), PlaylistStatus.FRESH);
            stamp(now + DAY / 24); // saved in the future
            // A timestamp one hour ahead of now counts as STALE even under a one-day limit.
            assertLoad(load(FILE, DAY), PlaylistStatus.STALE);
            // Unparseable content ends as ERROR_LOADING, reported through PLAYLIST_NOT_LOADED with
            // its status, unlike the empty name, which broadcasts ERROR.
            Files.write(file(), "not a playlist".getBytes(UTF_8));
            assertLoad(load(FILE, 0L), PlaylistStatus.ERROR_LOADING);
        }

        @Test
        public void cancelStopsALoadOrExpandUnderWay() {
            setCurrent.accept(seed());
            run(expand(FILE));
            Playlist expanded = current.get();

            // Both intents pass through onStartCommand on the main thread before the paused worker
            // handles the load, so the cancel is already in place when the load runs; the load
            // ends CANCELLED_LOADING and the earlier expanded playlist stays current.
            run(load(FILE, 0L), intent("CANCEL", null));
            assertBroadcasts(PlaylistStatus.CANCELLED_LOADING, "ERROR");
            assertEquals("CANCELLED_LOADING", extra(0, "STATUS"));
            assertSame(expanded, current.get());

            // A cancelled expand still reports the seed's id, keeps the old playlist and writes no
            // file, even though it asks to save.
            run(expand("other.json"), intent("CANCEL", null));
            assertBroadcasts(PlaylistStatus.CANCELLED_EXPANDING, "ERROR");
            assertEquals("CANCELLED_EXPANDING", extra(0, "STATUS"));
            assertEquals("list-1", extra(0, "PLAYLIST_ID"));
            assertSame(expanded, current.get());
            assertFalse(app.getFileStreamPath("other.json").exists());
        }

        /**
         * Starts a service with the intents, as Android does: each through onStartCommand on the
         * main thread, queued while the worker is held, then handled on the worker; then delivers
         * the local broadcasts.
         */
        private void run(Intent... intents) {
            received.clear();
            // The first intent only builds the service; every intent, the first included, is then
            // delivered through startCommand.
            ServiceController<? extends IntentService> service = Robolectric.buildService(cls, intents[0]).create();
            // IntentService's worker looper; pausing it keeps each message that onStartCommand
            // queues from being handled until the idle below.
            Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
            shadowOf(worker).pause();
            for (int i = 0; i < intents.length; i++)
                service.withIntent(intents[i]).startCommand(0, i + 1);
            // Handles the queued intents in order on the worker; unPause then returns the looper
            // to normal running before the service is destroyed.
            shadowOf(worker).idle();
            shadowOf(worker).unPause();
            service.destroy();
            // LocalBroadcastManager posts its deliveries to the main looper, so received fills
            // only once that looper runs.
            shadowOf(Looper.getMainLooper()).idle();
        }

        private Intent intent(String action, String filename) {
            // An explicit intent naming the service class, with the action under the row's prefix.
            Intent intent = new Intent(prefix + "action." + action, null, app, cls);
            return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
        }

        private Intent load(String filename, Long maxAge) {
            Intent intent = intent("LOAD", filename);
            // Null leaves the extra out so the service's default applies; the cast picks the long
            // overload of putExtra instead of the Serializable one a boxed Long would take.
            return maxAge == null ? intent : intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", (long) maxAge);
        }

        private Intent expand(String filename) {
            // Tracks come from four parallel AudioplayerActivity arrays; with SAVE_AFTER_EXPANDING
            // the expanded playlist is then saved under filename.
            return intent("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.AudioplayerActivity_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.AudioplayerActivity_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.AudioplayerActivity_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.AudioplayerActivity_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }

        private void assertBroadcasts(PlaylistStatus expected, String... broadcasts) {
            List<String> got = new ArrayList<>();
            for (Intent answer : received)
                got.add(answer.getAction().substring((prefix + "broadcast.").length()));
            assertEquals(Arrays.asList(broadcasts), got);
            // The status is read after the broadcasts; the Application serves as the
            // ContextWrapper the status functions take.
            assertEquals(expected, status.apply(app));
        }

        private void assertLoad(Intent load, PlaylistStatus expected) {
            run(load);
            // Only FRESH gives PLAYLIST_LOADED; every other expected status must arrive as a
            // single PLAYLIST_NOT_LOADED naming that status.
            if (expected == PlaylistStatus.FRESH)
                assertBroadcasts(expected, "PLAYLIST_LOADED");
            else {
                assertBroadcasts(expected, "PLAYLIST_NOT_LOADED");
                assertEquals(expected.name(), extra(0, "STATUS"));
            }
        }

        private String extra(int index, String name) {
            // Statuses travel as the enum's name in a string extra, so they compare with strings
            // like "STALE".
            return received.get(index).getStringExtra(EXTRA + name);
        }

        private Path file() {
            // The file the services save to, as the save tests confirm through getFileStreamPath.
            return app.getFileStreamPath(FILE).toPath();
        }

        /** Changes the saved time in the playlist file. */
        private void stamp(long timestamp) throws Exception {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file()), UTF_8));
            // put replaces the "timestamp" value and leaves every other key of the saved JSON as
            // it was.
            Files.write(file(), json.put("timestamp", timestamp).toString().getBytes(UTF_8));
        }

        private static Playlist seed() {
            // No tracks; expand adds them, and assertExpanded checks that this metadata survives.
            Playlist playlist = new Playlist("list-1", "Morning list");
            playlist.description = "Tones";
            playlist.author = "MC";
            playlist.version = "2";
            playlist.creationTime = 1586366600000L;
            return playlist;
        }

        /** The seed's metadata with the tracks of the AudioplayerActivity arrays. */
        private static void assertExpanded(Playlist playlist) {
            assertEquals(Arrays.asList("list-1", "Morning list", "Tones", "MC", "2", 1586366600000L),
                Arrays.asList(playlist.id, playlist.name, playlist.description, playlist.author, playlist.version, playlist.creationTime));
            // Three tracks, one per entry of the arrays; the first is checked in full and the
            // third must be a stream.
            assertEquals(3, playlist.tracks.size());
            AudioItem first = playlist.tracks.get(0);
            assertEquals(Arrays.asList("http://localhost:8600/tracks/morning.wav", "morning.wav", "Morning (main)", "A short morning tone", "audio"),
                Arrays.asList(first.uri, first.fileName, first.title, first.description, first.trackType));
            assertEquals("stream", playlist.tracks.get(2).trackType);
        }
    }

    /**
     * Tests Playlist's loader and expander directly, with no service around them.
     */
    @RunWith(RobolectricTestRunner.class)
    public static class Rules {
        @Test
        public void loaderStopsReadingWhenCancelled() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // Saves a playlist first so the loader has a real file to read.
            new Playlist.PlaylistLoader(new Playlist("list-1", "Morning list")).save(app, FILE);
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            ContextWrapper cancelling = new ContextWrapper(app) {
                @Override
                public FileInputStream openFileInput(String name) throws FileNotFoundException {
                    return new FileInputStream(getFileStreamPath(name)) {
                        @Override
                        public int read(byte[] buffer) throws IOException {
                            // what a cancel from the main thread does while the worker reads
                            loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                            // The read still goes through, so only the state flag can stop the
                            // loader.
                            return super.read(buffer);
                        }
                    };
                }
            };
            loader.load(cancelling, FILE);
            assertTrue(loader.isCancelled());
            assertFalse(loader.isLoading());
            // A cancelled load leaves the loader neither loading nor holding a playlist.
            assertNull(loader.getPlaylist(app));
        }

        @Test
        public void cancelledExpanderBuildsNothing() {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list-1", "Morning list")
                .addTracks(new String[] {"http://localhost:8600/tracks/morning.wav"}, new String[] {"Morning"}, new String[] {"tone"}, new String[] {"audio"});
            // Adding tracks leaves the expander pending; cancelling before build makes build
            // return null and leaves it neither pending nor running.
            assertTrue(expander.isPending());
            expander.cancel();
            assertNull(expander.build());
            assertTrue(expander.isCancelled());
            assertFalse(expander.isPending() || expander.isRunning());
        }
    }
}
