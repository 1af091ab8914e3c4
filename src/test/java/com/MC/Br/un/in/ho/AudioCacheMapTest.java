/*
 * Robolectric tests of AudioCacheMap. They cover eviction past the size limit and the file
 * deletion that follows, how mergeFrom copies items, and the temporary file name built from a URL.
 * The eviction test polls because the deletion is reported later, on the main looper.
 */
package com.MC.Br.un.in.ho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The rules AudioCacheService's jobs rest on: the size limit, merging, file names. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void addingPastTheSizeEvictsTheEldestAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Size limit 2. The listener records each eviction's URL, path and success flag.
        AudioCacheMap cache = new AudioCacheMap(2, (url, path, success) -> deleted.add(url + ":" + path + ":" + success));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "k1.mp3");
        assertTrue(file.createNewFile());
        cache.setPath("k1", file.getPath());
        cache.setFlag("k1", true);
        cache.setValue("k2", 2);
        cache.setValue("k3", 3);
        // Adding k3 made three items, so k1, the eldest, is evicted.
        assertFalse(cache.hasItem("k1"));
        assertTrue(cache.hasItem("k2") && cache.hasItem("k3"));
        // Runs up to 1000 rounds of 10 ms (about 10 s), each one running the main looper's pending
        // work, until the listener fires.
        for (int i = 0; i < 1000 && deleted.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("k1:" + file.getPath() + ":true"), deleted);
        assertFalse(file.exists());

        // k2 has no path, so evicting it must not call the listener. The short wait gives a stray
        // call time to show up.
        cache.setValue("k4", 4);
        assertFalse(cache.hasItem("k2"));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("an item with no file deletes nothing", 1, deleted.size());
    }

    @Test
    public void mergeFromCopiesEveryItemAndTheMergedOnesWin() {
        AudioCacheMap into = new AudioCacheMap(10, null);
        AudioCacheMap from = new AudioCacheMap(10, null);
        into.setValue("a", 1);
        into.setValue("b", 1);
        from.setValueAndStatus("b", 2, CacheItem.Status.DOWNLOADED);
        from.setFlag("b", true);
        from.setPath("b", "/x/b.mp3");
        from.setValue("c", 3);
        // After the merge, a keeps its item from into, b takes from's value, status, flag and
        // path, and c is added.
        into.mergeFrom(from);
        assertEquals(1, into.getItem("a").value);
        assertEquals(2, into.getItem("b").value);
        assertEquals(CacheItem.Status.DOWNLOADED, into.getStatus("b"));
        assertTrue(into.isCached("b"));
        assertEquals("/x/b.mp3", into.getFilePath("b"));
        assertEquals(3, into.getItem("c").value);
        from.setValue("b", 9);
        assertEquals("items are copied, not shared", 2, into.getItem("b").value);
    }

    @Test
    public void tempPathIsANormalizedNameInTheCacheDir() {
        AudioCacheMap cache = new AudioCacheMap(10, null);
        File file = new File(cache.getTempPath("http://127.0.0.1/a/My%20Song%3A1.mp3?x=1"));
        assertEquals(cache.getCacheDir(), file.getParent());
        // The last path segment is decoded, the query dropped, and the space and colon turned into
        // underscores, so My%20Song%3A1.mp3 becomes My_Song_1.mp3 after a hex prefix and an
        // underscore.
        assertTrue(file.getName(), file.getName().matches("[0-9a-f]+_My_Song_1\\.mp3"));
        // The same file name under another directory gives a different path, so the prefix depends
        // on more than the name.
        assertNotEquals(file.getPath(), cache.getTempPath("http://127.0.0.1/b/My%20Song%3A1.mp3"));
    }
}
