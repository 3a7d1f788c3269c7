/*
 * Runs Epub3Cache against the local book server and records each callback as text. A failed
 * manifest file must be reported and skipped, while a failed content.opf must end the download.
 */
package se.calbedex.polyglutt.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import host.ReaderHost;
import host.RunningBookServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Epub3CacheTest extends RunningBookServer {

    /** Downloads the book, asking twice, and lists the callbacks until the download has ended. */
    private static List<String> download(Epub3Cache epub3Cache, int bookId) throws InterruptedException {
        List<String> calls = new ArrayList<>();
        epub3Cache.initWithBookId(bookId, "sv", new ArrayList<>(), new ArrayList<>());
        epub3Cache.setCallback(new Epub3Cache.Callback() {
            public void failedWithError(Epub3Cache cache, String errorMessage) {
                calls.add(errorMessage);
            }

            public void downloadPageComplete(Epub3Cache cache) {
                calls.add("page " + cache.bookPagesReady + "/" + cache.bookPages);
            }

            public void downloadFileComplete(Epub3Cache cache) {
                calls.add("file of " + cache.getManifestCount());
            }

            public void downloadComplete(Epub3Cache cache) {
                calls.add("complete");
            }
        });
        epub3Cache.downloadAndCacheBook();
        // This call comes while the first download runs and is ignored, so each callback appears
        // once.
        epub3Cache.downloadAndCacheBook();
        // Waits for one of the two ways a download ends. It then sleeps so late posts are queued
        // and runs the main looper to deliver them.
        ReaderHost.waitFor(() -> calls.contains("complete") || calls.toString().contains("content.opf"));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    @Test
    public void aMissingFileIsReportedWithItsCodeAndSkippedButAMissingContentOpfEndsTheDownload()
            throws InterruptedException {
        Epub3Cache epub3Cache = Epub3Cache.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(List.of("Failed to download http://localhost:8765/2/audio/song.mp3 code=404",
                "file of 3", "file of 3", "file of 3", "page 2/2", "complete"), download(epub3Cache, 2));
        // song.mp3 is still absent, so the book is not cached.
        assertFalse(epub3Cache.isBookCached());
        assertEquals(List.of("Failed to download http://localhost:8765/4/content.opf code=404"),
                download(epub3Cache, 4));
    }
}
