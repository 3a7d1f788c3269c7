/*
 * Stand-in for the device, under Robolectric: with the stub book server running, starts the app
 * and the reader for each id of the property bookId ("1,1" opens book 1 twice) and prints what
 * the screen shows. Run: mvn -B test -Dtest=ReaderHost -DbookId=1,1
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.services.Epub3Cache;
import se.calbedex.polyglutt.ui.reader.FrogReaderActivity;
import se.calbedex.polyglutt.ui.shared.MessageBoxFragment;

@RunWith(RobolectricTestRunner.class)
public class ReaderHost extends RunningBookServer {

    /** Starts the reader and waits until it shows a page or a message box and the download has ended. */
    public static ActivityController<FrogReaderActivity> open(int bookId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FrogReaderActivity.class);
        ActivityController<FrogReaderActivity> reader =
                Robolectric.buildActivity(FrogReaderActivity.class, intent.putExtra("bookId", bookId)).setup();
        waitFor(() -> shows(reader.get()) != null && Epub3Cache.getInstance(reader.get()).getFileListCount() == 0);
        return reader;
    }

    /** Runs the main looper until the condition holds (ten seconds at most). */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(20_000_000);
        }
    }

    public static MessageBoxFragment messageBox(FrogReaderActivity reader) {
        return (MessageBoxFragment) reader.getSupportFragmentManager().findFragmentByTag(MessageBoxFragment.TAG);
    }

    public static String shows(FrogReaderActivity reader) {
        MessageBoxFragment messageBox = messageBox(reader);
        if (messageBox != null) {
            return "message box \"" + messageBox.title + "\": " + messageBox.message;
        }
        return shadowOf((WebView) reader.findViewById(R.id.frog_webview)).getLastLoadedUrl();
    }

    @Test
    public void run() {
        for (String bookId : System.getProperty("bookId", "1").split(",")) {
            ActivityController<FrogReaderActivity> reader = open(Integer.parseInt(bookId.trim()));
            System.out.println("Reader, book " + bookId + ": " + shows(reader.get()));
            reader.pause().stop().destroy();
        }
    }
}
