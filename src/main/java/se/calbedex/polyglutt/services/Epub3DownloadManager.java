/*
 * Deletes a book's whole-book file files/epubs/<bookId>.epub through one instance bound to the
 * application context. A new instance replaces it when that context changes, and deleting a file
 * that is not there has no effect.
 */
package se.calbedex.polyglutt.services;

import android.content.Context;

import java.io.File;

/** The books downloaded whole, as epub files in the app's files folder, for offline use. */
public class Epub3DownloadManager {

    private static Epub3DownloadManager instance;
    private final Context context;

    private Epub3DownloadManager(Context context) {
        this.context = context;
    }

    public static synchronized Epub3DownloadManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new Epub3DownloadManager(context.getApplicationContext());
        }
        return instance;
    }

    public void deleteBookEpubForBookWithId(int bookId) {
        new File(context.getFilesDir(), "epubs/" + bookId + ".epub").delete();
    }
}
