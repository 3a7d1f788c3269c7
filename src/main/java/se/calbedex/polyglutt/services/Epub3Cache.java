/*
 * Downloads a book into the cache folder books/<bookId> on one background thread and reports
 * progress to a single callback on the main thread. initWithBookId must come first, because the id
 * picks both the folder and the server URLs. The worker fetches content.opf, parses its manifest
 * and spine, and queues the manifest files missing on disk. It then fetches those files one at a
 * time while counting the spine pages present. The counters are written by the worker and read
 * from the callbacks, and cancelAllAndReset clears them along with the queue.
 */
package se.calbedex.polyglutt.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.Epub3Content;

/** Downloads a book's content.opf and the files of its manifest into the cache, off the main thread. */
public class Epub3Cache {

    public interface Callback {
        void failedWithError(Epub3Cache epub3Cache, String errorMessage);
        void downloadPageComplete(Epub3Cache epub3Cache);
        void downloadFileComplete(Epub3Cache epub3Cache);
        void downloadComplete(Epub3Cache epub3Cache);
    }

    private static Epub3Cache instance;

    public int bookPages;
    public int bookPagesReady;
    public boolean referredFilesInManifestDownloadingOrDownloaded;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Queue<String> fileList = new ConcurrentLinkedQueue<>();
    private List<String> manifest = new ArrayList<>();
    private Future<?> download;
    private Callback callback;
    private int bookId;
    private String defaultLanguageKey;

    private Epub3Cache(Context context) {
        this.context = context;
    }

    public static synchronized Epub3Cache getInstance(Context context) {
        // A new instance, with its own executor, replaces the old one whenever the application
        // context differs.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new Epub3Cache(context.getApplicationContext());
        }
        return instance;
    }

    public void initWithBookId(int bookId, String defaultLanguageKey, List<String> audioLanguages,
                               List<String> videoLanguages) {
        this.bookId = bookId;
        this.defaultLanguageKey = defaultLanguageKey;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public int getManifestCount() {
        return manifest.size();
    }

    public int getFileListCount() {
        return fileList.size();
    }

    public File getBookRootFile() {
        return new File(bookFolder(bookId), "content.opf");
    }

    public boolean isBookCached() {
        // The book counts as cached only if content.opf exists and every parsed manifest path
        // exists under the book folder.
        return getBookRootFile().exists() && filesMissingOnDisk(openBookRootFile().manifest).isEmpty();
    }

    /** Starts the download unless one runs; a book whole on disk gets downloadComplete at once. */
    public void downloadAndCacheBook() {
        // A call made while the worker runs is ignored, so asking twice produces one set of
        // callbacks.
        if (download != null && !download.isDone()) {
            return;
        }
        // This check parses content.opf on the calling thread. The completion is still posted, so
        // it arrives after this method returns.
        if (isBookCached()) {
            post(callback -> callback.downloadComplete(this));
            return;
        }
        download = executor.submit(this::download);
    }

    public void cancelAllAndReset() {
        if (download != null) {
            // cancel(true) interrupts the worker, and the loop tests that flag only between files.
            download.cancel(true);
        }
        // Clearing the callback also drops deliveries already posted, because post reads the field
        // when the runnable runs.
        callback = null;
        fileList.clear();
        manifest = new ArrayList<>();
        bookPages = 0;
        bookPagesReady = 0;
        referredFilesInManifestDownloadingOrDownloaded = false;
    }

    public void clearEpubCacheForBookId(int bookId) {
        deleteRecursively(bookFolder(bookId));
    }

    private void download() {
        // Without content.opf nothing can be listed, so the download ends after a single
        // failedWithError and never sends downloadComplete.
        if (!downloadFile("content.opf")) {
            return;
        }
        Epub3Content content = openBookRootFile();
        manifest = content.manifest;
        bookPages = content.spine.size();
        // Only absent files are queued, so running again picks up where a previous download
        // stopped.
        fileList.addAll(filesMissingOnDisk(manifest));
        referredFilesInManifestDownloadingOrDownloaded = true;
        // Index 1 is the first page after the cover. basePath is empty here, so the result is a
        // plain path that File can test.
        String firstPage = content.urlForPageWithIndex(1);
        boolean pageDelivered = false;
        while (!Thread.currentThread().isInterrupted()) {
            // Example: a two-page spine with one page on disk gives 2 - 1 = 1. A null spine entry
            // counts as missing.
            bookPagesReady = bookPages - filesMissingOnDisk(content.spine).size();
            // The page callback fires once, as soon as page one is on disk, even while other files
            // are still queued.
            if (!pageDelivered && firstPage != null && new File(firstPage).exists()) {
                pageDelivered = true;
                post(callback -> callback.downloadPageComplete(this));
            }
            // Peeking and then polling after the fetch keeps the path in the queue, and in
            // getFileListCount, while it downloads.
            String path = fileList.peek();
            if (path == null) {
                post(callback -> callback.downloadComplete(this));
                return;
            }
            // The result is ignored. A failed file has already been reported, it is dropped from
            // the queue, and the loop goes on, so downloadComplete still arrives.
            downloadFile(path);
            fileList.poll();
            post(callback -> callback.downloadFileComplete(this));
        }
    }

    private boolean downloadFile(String path) {
        // Example: base URL, then 2, then /audio/song.mp3, a path relative to content.opf.
        String url = context.getString(R.string.api_base_url) + bookId + "/" + path;
        int code = -1;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                File file = new File(bookFolder(bookId), path);
                // Creates the subfolders that a path such as audio/song.mp3 needs.
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                return true;
            }
        } catch (Exception exception) {
            Log.d(getClass().getSimpleName(), "downloadFile: " + url + ": " + exception);
        }
        // code stays -1 when the connection throws before any response.
        String errorMessage = "Failed to download " + url + " code=" + code;
        post(callback -> callback.failedWithError(this, errorMessage));
        return false;
    }

    private Epub3Content openBookRootFile() {
        Epub3Content content = new Epub3Content(context);
        content.initWithPaths("", getBookRootFile().getPath());
        content.openWithLanguageKey(defaultLanguageKey);
        return content;
    }

    private List<String> filesMissingOnDisk(List<String> paths) {
        List<String> missing = new ArrayList<>();
        for (String path : paths) {
            // A null path, from a spine idref with no manifest item, always counts as missing.
            if (path == null || !new File(bookFolder(bookId), path).exists()) {
                missing.add(path);
            }
        }
        return missing;
    }

    private void post(Consumer<Callback> delivery) {
        mainHandler.post(() -> {
            if (callback != null) {
                delivery.accept(callback);
            }
        });
    }

    private File bookFolder(int bookId) {
        return new File(context.getCacheDir(), "books/" + bookId);
    }

    private static void deleteRecursively(File file) {
        // listFiles gives null for a plain file or an absent folder, which ends the recursion
        // there.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteRecursively(children[i]);
        }
        file.delete();
    }
}
