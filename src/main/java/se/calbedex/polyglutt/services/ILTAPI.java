package se.calbedex.polyglutt.services;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;

import se.calbedex.polyglutt.Config;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.BookMetaData;

/** The book server's API: the list of all books, fetched once at app start in the background. */
public class ILTAPI {

    private static ILTAPI instance;
    private FutureTask<JSONArray> allBooks;

    public static synchronized ILTAPI getInstance() {
        if (instance == null) {
            instance = new ILTAPI();
        }
        return instance;
    }

    public void loadAllBooks(Context context) {
        String url = context.getString(R.string.api_base_url) + Config.kEndpointMetadataForAllBooksPath;
        allBooks = new FutureTask<>(() -> {
            try (InputStream in = new URL(url).openStream()) {
                return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        });
        new Thread(allBooks).start();
    }

    /** The book with that id, waiting for the book list while it loads; null when the list lacks it. */
    public BookMetaData getBookWithId(int bookId) {
        try {
            JSONArray books = allBooks.get();
            for (int i = 0; i < books.length(); i++) {
                BookMetaData book = new BookMetaData(books.getJSONObject(i));
                if (book.bookId == bookId) {
                    return book;
                }
            }
        } catch (Exception exception) {
            Log.d(getClass().getSimpleName(), "getBookWithId: no book list: " + exception);
        }
        return null;
    }
}
