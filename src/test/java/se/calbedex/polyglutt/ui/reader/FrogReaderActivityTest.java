/*
 * Drives FrogReaderActivity under Robolectric against the local book server, opening books through
 * the ReaderHost helpers. It checks what the reader shows, stores and cleans up. Books 1 and 2
 * open at page one, book 4 lacks content.opf, and ids 99 and 3 bring the fault message. Time-based
 * behaviour is checked by advancing the main looper's clock.
 */
package se.calbedex.polyglutt.ui.reader;

import static host.ReaderHost.messageBox;
import static host.ReaderHost.open;
import static host.ReaderHost.shows;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import host.ReaderHost;
import host.RunningBookServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

import se.calbedex.polyglutt.BuildConfig;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.services.Epub3Cache;
import se.calbedex.polyglutt.services.ILTOpenId;
import se.calbedex.polyglutt.ui.shared.MessageBoxFragment;

@RunWith(RobolectricTestRunner.class)
public class FrogReaderActivityTest extends RunningBookServer {

  private final Context context = RuntimeEnvironment.getApplication();

  private String firstPageUrl() {
    // Page one lies next to the cached content.opf of the book last set on the shared Epub3Cache.
    return "file://" + new File(Epub3Cache.getInstance(context).getBookRootFile().getParent(), "1/page.xhtml");
  }

  private static WebView webView(FrogReaderActivity reader) {
    return reader.findViewById(R.id.frog_webview);
  }

  private static void idleFor(Duration duration) {
    shadowOf(Looper.getMainLooper()).idleFor(duration);
  }

  private static String lastJavascript(FrogReaderActivity reader) {
    return shadowOf(webView(reader)).getLastEvaluatedJavascript();
  }

  @Test
  public void opensPageOneOfTheDownloadedBook() {
    FrogReaderActivity reader = open(1).get();
    assertEquals(firstPageUrl(), shows(reader));
    // The shown URL must name a file that really exists on disk.
    assertTrue(new File(firstPageUrl().substring("file://".length())).exists());
    assertEquals(View.VISIBLE, webView(reader).getVisibility());
    assertEquals(View.GONE, reader.findViewById(R.id.frog_progressBar).getVisibility());
  }

  @Test
  public void opensACachedBookWithTheServerStopped() throws Exception {
    // The first open fills the cache, and ending the reader keeps it for book 1. With the server
    // then stopped, the second open can only use the cache.
    open(1).pause().stop().destroy();
    server.stop(0);
    try {
      assertEquals(firstPageUrl(), shows(open(1).get()));
    } finally {
      // Restarts the server in finally so later tests find it running even when the assertion
      // fails.
      startBookServer();
    }
  }

  @Test
  public void unknownOrUnavailableBookShowsTheFaultMessageAndOkEndsTheReader() {
    // One id is absent from the book list and the other is book 3. Both must give the same fault
    // message.
    for (int bookId : new int[] {99, 3}) {
      FrogReaderActivity reader = open(bookId).get();
      MessageBoxFragment messageBox = messageBox(reader);
      assertEquals(context.getString(R.string.error_fault_in_book_title), messageBox.title);
      ((AlertDialog) messageBox.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      // Finishing may happen after the click has been handled, so the test waits for it.
      ReaderHost.waitFor(reader::isFinishing);
      assertTrue(reader.isFinishing());
    }
  }

  @Test
  public void missingContentOpfShowsTheFaultMessageButAnotherMissingFileIsSkipped() {
    // Book 4's content.opf failure shows the message box. Book 2's failed audio file does not, and
    // its page one still opens.
    assertNotNull(messageBox(open(4).get()));
    FrogReaderActivity reader = open(2).get();
    assertNull(messageBox(reader));
    assertEquals(firstPageUrl(), shows(reader));
  }

  private static void touch(View view, long time, int action, float x) {
    // Builds an event with downTime 0, the given event time, action and x, and a fixed y of 100.
    view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, 100, 0));
  }

  @Test
  public void tapsAndSwipesTurnPagesWithTheBookPageCount() {
    FrogReaderActivity reader = open(1).get();
    View root = reader.findViewById(R.id.frog_root);
    // The expected scripts stop at page 1 going back and below the page count going forward. That
    // count is 2 for book 1, written into the script as 2 - 1.
    String left = "if (current > 1) window.location.href = '../' + (current - 1)";
    String right = "if (current < 2 - 1)";
    touch(root, 0, MotionEvent.ACTION_DOWN, 10);
    touch(root, 50, MotionEvent.ACTION_UP, 10);
    assertTrue(lastJavascript(reader).contains(left));
    // A tap near the right edge turns forward.
    touch(root, 1000, MotionEvent.ACTION_DOWN, root.getWidth() - 10);
    touch(root, 1050, MotionEvent.ACTION_UP, root.getWidth() - 10);
    assertTrue(lastJavascript(reader).contains(right));
    // A drag from x 10 to 300 is a rightward swipe and turns back, as a left tap does.
    touch(root, 2000, MotionEvent.ACTION_DOWN, 10);
    touch(root, 2050, MotionEvent.ACTION_MOVE, 150);
    touch(root, 2100, MotionEvent.ACTION_UP, 300);
    assertTrue(lastJavascript(reader).contains(left));
  }

  @Test
  public void audioButtonMutesAndUnmutesAndTheReaderStoresAudioOffWhenItEnds() {
    ActivityController<FrogReaderActivity> controller = open(1);
    Button audioButton = controller.get().findViewById(R.id.frog_audio_button);
    AudioManager audioManager = controller.get().getSystemService(AudioManager.class);
    // Each pass first advances a second, so no click falls within the double-click interval of the
    // one before. The three clicks go off, on, off.
    for (boolean off : new boolean[] {true, false, true}) {
      idleFor(Duration.ofSeconds(1));
      audioButton.performClick();
      assertEquals(off, audioManager.isStreamMute(AudioManager.STREAM_MUSIC));
      assertEquals(off ? "off" : null, audioButton.getTag());
      assertEquals(off ? R.drawable.icon_sound_off : R.drawable.icon_sound_on,
          shadowOf(audioButton.getBackground()).getCreatedFromResId());
    }
    controller.pause().stop().destroy();
    // The last state was off, and ending the reader stores it under audioOff in the profile
    // preferences.
    assertTrue(context.getSharedPreferences("profile", 0).getBoolean("audioOff", false));
  }

  @Test
  public void closeEndsTheReaderAndASecondTapAtOnceIsIgnored() {
    FrogReaderActivity reader = open(1).get();
    reader.findViewById(R.id.frog_close_button).performClick();
    assertTrue(reader.isFinishing());
    // This tap comes at once after close, within the double-click interval, so it is dropped and
    // the tag stays null.
    reader.findViewById(R.id.frog_audio_button).performClick();
    assertNull(reader.findViewById(R.id.frog_audio_button).getTag());
  }

  @Test
  public void restrictedBookIsDeletedWhenTheReaderEndsAndAnotherStaysCached() throws Exception {
    // An empty file for book 2 must be deleted, together with book 2's cache folder, when its
    // reader ends.
    File epub = new File(context.getFilesDir(), "epubs/2.epub");
    epub.getParentFile().mkdirs();
    assertTrue(epub.createNewFile());
    open(2).pause().stop().destroy();
    assertFalse(Epub3Cache.getInstance(context).getBookRootFile().exists());
    assertFalse(epub.exists());
    // Book 1 keeps its cache after the reader ends.
    open(1).pause().stop().destroy();
    assertTrue(Epub3Cache.getInstance(context).getBookRootFile().exists());
  }

  @Test
  public void signInIsRenewedEveryFifteenMinutesUntilTheReaderStops() {
    ActivityController<FrogReaderActivity> controller = open(1);
    // Fifteen minutes with the reader running leave the sign-in fresh, so it was renewed in that
    // time. After stop, another fifteen minutes let it expire.
    idleFor(Duration.ofMinutes(15));
    assertFalse(ILTOpenId.getInstance().shouldRefreshAuthentication());
    controller.pause().stop();
    idleFor(Duration.ofMinutes(15));
    assertTrue(ILTOpenId.getInstance().shouldRefreshAuthentication());
  }

  @Test
  public void rotationReloadsThePage() {
    ActivityController<FrogReaderActivity> controller = open(1);
    Configuration landscape = new Configuration(context.getResources().getConfiguration());
    landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
    controller.configurationChange(landscape);
    // The landscape change must reload the web view exactly once.
    assertEquals(1, shadowOf(webView(controller.get())).getReloadInvocations());
  }

  @Test
  public void readerContextCarriesTheFlavourLanguage() {
    // The first locale must be the build flavour, as updateConfigurationContext builds it.
    assertEquals(BuildConfig.FLAVOR, open(1).get().getResources().getConfiguration().getLocales().get(0).getLanguage());
  }

  @Test
  public void stoppingHidesProgressAndKeepScreenOnAndEndingCancelsAndFreesTheWebView() {
    ActivityController<FrogReaderActivity> controller = open(1);
    FrogReaderActivity reader = controller.get();
    View progressBar = reader.findViewById(R.id.frog_progressBar);
    // Both are forced on first, so only stopping can be what turns them off.
    progressBar.setVisibility(View.VISIBLE);
    reader.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    controller.pause().stop();
    assertEquals(View.GONE, progressBar.getVisibility());
    assertEquals(0, reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    controller.destroy();
    // Ending the reader resets the shared cache, seen as bookPages back at 0, and destroys the web
    // view.
    assertEquals(0, Epub3Cache.getInstance(context).bookPages);
    assertTrue(shadowOf(webView(reader)).wasDestroyCalled());
  }
}
