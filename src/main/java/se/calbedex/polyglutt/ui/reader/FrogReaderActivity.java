/*
 * Shows one downloaded EPUB3 book in a full-screen WebView and turns pages on a tap or a
 * horizontal swipe by running JavaScript inside the loaded page. onCreate configures the WebView
 * and gestures, looks up book metadata for the intent's bookId, then has Epub3Cache download the
 * book. The cache callback drives the progress bar and calls openBook, which loads the first page
 * from a local file path. While the activity is started, a main-thread handler repeats an
 * authorization check every fifteen minutes. onDestroy cancels downloads, saves the mute choice,
 * deletes a restricted book's files and tears down the WebView.
 */
package se.calbedex.polyglutt.ui.reader;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.BookMetaData;
import se.calbedex.polyglutt.models.Epub3Content;
import se.calbedex.polyglutt.services.Epub3Cache;
import se.calbedex.polyglutt.services.Epub3DownloadManager;
import se.calbedex.polyglutt.services.ILTAPI;
import se.calbedex.polyglutt.services.ILTOpenId;
import se.calbedex.polyglutt.ui.shared.MessageBoxFragment;
import se.calbedex.polyglutt.utils.Theme;

public class FrogReaderActivity extends AppCompatActivity {

  private AudioManager audioManager;
  /**
   * Holds the close and audio buttons; the button helpers search only inside this view, not the
   * whole window.
   */
  private View menuFrame;
  private WebView webView;
  private BookMetaData bookMetaData;
  private Epub3Cache epub3Cache;
  private Epub3Content epub3Content;
  private boolean bookmarksEnabled;
  /**
   * Comes from the intent extra, or 0 when the extra is absent. onDestroy reuses it to delete a
   * restricted book's files.
   */
  private int bookId;
  private boolean bookIsRestricted = false;
  /**
   * Stays true while the error box is showing, so later cache failures do not stack more boxes.
   */
  public boolean isErrorBoxOpen = false;
  public boolean childModeEnabled;
  private boolean shouldShowChildModeCloseButton;
  /**
   * Largest file count seen during this download. It only grows, so the progress bar's maximum
   * never shrinks.
   */
  private int totalFilesToDownload;
  private View.OnClickListener onClickListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (ILTApplication.shouldPreventDoubleClick()) {
            return;
          }
          // Any other connected button only reaches the log branch.
          int id = view.getId();
          if (id == R.id.frog_close_button) {
            closePressed();
          } else if (id == R.id.frog_audio_button) {
            audioTogglePressed();
          } else {
            debug_log("onClick:unhandled button " + view.getId());
          }
        }
      };

  @Override
  public void onConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (webView == null) {
      return;
    }
    // Reloads the current page so it is laid out again for the new configuration. webView is still
    // null if this arrives before onCreate sets it.
    webView.reload();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme must be set before super.onCreate and setContentView for the inflated views to use
    // it.
    setTheme(Theme.getAppTheme());
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_frog_reader);
    menuFrame = findViewById(R.id.frog_menu_frame);
    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    webView = findViewById(R.id.frog_webview);
    // Hidden until openBook has a page to load, so only the progress bar shows during the
    // download.
    webView.setVisibility(View.GONE);
    // JavaScript is required by the page-turn scripts run through evaluateJavascript.
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setAllowFileAccessFromFileURLs(true);
    webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
    webView.getSettings().setAllowFileAccess(true);
    webView.getSettings().setAllowContentAccess(true);
    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    webView.getSettings().setUseWideViewPort(true);
    webView.getSettings().setLoadWithOverviewMode(true);
    webView.getSettings().setSupportZoom(true);
    webView.getSettings().setBuiltInZoomControls(false);
    // No HTTP cache is used, and openBook also clears the cache before loading the first page.
    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setDisplayZoomControls(false);
    webView.setVerticalScrollBarEnabled(false);
    webView.setHorizontalScrollBarEnabled(false);
    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    webView.setDrawingCacheEnabled(false);
    GestureDetector gestureDetector =
        new GestureDetector(
            FrogReaderActivity.this,
            new GestureDetector.SimpleOnGestureListener() {

              private static final int SWIPE_DISTANCE_THRESHOLD = 100;
              private static final int SWIPE_VELOCITY_THRESHOLD = 100;

              @Override
              public boolean onSingleTapUp(MotionEvent motionEvent) {
                View view = findViewById(R.id.frog_root);
                if (view == null) {
                  return false;
                }
                // The left half of the root goes back a page and the right half goes forward. On a
                // 1080-pixel-wide root, x 400 goes back and x 540 goes forward.
                if (motionEvent.getX() < (view.getWidth() / 2d)) {
                  debug_log("ILTFrogWebViewActivity:left page requested");
                  // Reads the page number from the page's PubCoder object and navigates to the
                  // sibling folder's page.xhtml, e.g. from page 3 to ../2/page.xhtml. On page 1 it
                  // does nothing.
                  webView.evaluateJavascript(
                      "var current = parseInt(PubCoder.getCurrentPageNumber()); if (current > 1) window.location.href = '../' + (current - 1) + '/page.xhtml';",
                      null);
                } else {
                  debug_log("ILTFrogWebViewActivity:right page requested");
                  // Moves forward only while current is below bookPages minus 1. With 20 pages,
                  // page 18 can go to 19, but 19 goes no further.
                  webView.evaluateJavascript(
                      "var current = parseInt(PubCoder.getCurrentPageNumber()); if (current < "
                          + epub3Cache.bookPages
                          + " - 1) window.location.href = '../' + (current + 1) + '/page.xhtml';",
                      null);
                }
                return true;
              }

              @Override
              public boolean onDown(MotionEvent motionEvent) {
                // Returning true on down is what lets GestureDetector deliver the later tap-up and
                // fling events.
                return true;
              }

              @Override
              public boolean onFling(
                  MotionEvent motionEvent1,
                  MotionEvent motionEvent2,
                  float velocityX,
                  float velocityY) {
                float diffX = motionEvent2.getX() - motionEvent1.getX();
                float diffY = motionEvent2.getY() - motionEvent1.getY();
                // A fling counts as a swipe only when it is more horizontal than vertical, covers
                // more than 100 pixels and moves faster than 100 pixels per second. dx -150, dy
                // 40, vx -900 goes forward; dx 80 is ignored.
                if (Math.abs(diffX) > Math.abs(diffY)
                    && Math.abs(diffX) > SWIPE_DISTANCE_THRESHOLD
                    && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                  // A rightward swipe (positive diffX) goes back, matching a tap on the left half.
                  if (diffX > 0) {
                    debug_log("ILTFrogWebViewActivity:left page requested");
                    webView.evaluateJavascript(
                        "var current = parseInt(PubCoder.getCurrentPageNumber()); if (current > 1) window.location.href = '../' + (current - 1) + '/page.xhtml';",
                        null);
                  } else {
                    debug_log("ILTFrogWebViewActivity:right page requested");
                    webView.evaluateJavascript(
                        "var current = parseInt(PubCoder.getCurrentPageNumber()); if (current < "
                            + epub3Cache.bookPages
                            + " - 1) window.location.href = '../' + (current + 1) + '/page.xhtml';",
                        null);
                  }
                  return true;
                }
                return false;
              }
            });
    View rootView = findViewById(R.id.frog_root);
    rootView.setOnTouchListener(
        (view, motionEvent) -> {
          // The root's own touch handling runs first, and the gesture detector's result decides
          // whether the event counts as consumed.
          view.onTouchEvent(motionEvent);
          return gestureDetector.onTouchEvent(motionEvent);
        });
    webView.setWebViewClient(
        new WebViewClient() {
          @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
          @Override
          public boolean shouldOverrideUrlLoading(
              WebView webView, WebResourceRequest webResourceRequest) {
            debug_log(
                "ILTFrogWebViewActivity:shouldOverrideUrlLoading:" + webResourceRequest.getUrl());
            // Returning false lets the WebView follow every navigation itself, including the
            // location changes made by the page-turn scripts.
            return false;
          }

          @TargetApi(Build.VERSION_CODES.LOLLIPOP)
          @Nullable
          @Override
          public WebResourceResponse shouldInterceptRequest(
              WebView view, WebResourceRequest request) {
            // Null lets the WebView load every request normally.
            return null;
          }

          @TargetApi(Build.VERSION_CODES.M)
          @Override
          public void onReceivedError(
              @NonNull WebView webView,
              @NonNull WebResourceRequest webResourceRequest,
              @NonNull WebResourceError webResourceError) {
            debug_log("ILTFrogWebViewActivity:onReceivedError:" + webResourceError.toString());
          }

          @Override
          public void onReceivedHttpError(
              @NonNull WebView webView,
              @NonNull WebResourceRequest webResourceRequest,
              @NonNull WebResourceResponse webResourceResponse) {
            debug_log("ILTFrogWebViewActivity:onReceivedHttpError");
          }
        });
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.hide();
    }

    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    
    // Only touchable Button and ImageButton views inside menuFrame get the shared click listener.
    connectButtonsToListenerForView(menuFrame);

    if(childModeEnabled && shouldShowChildModeCloseButton) {
      setCloseButtonToChildModeOffButton();
    }

    // Bookmarks are on by default and follow the profile's child-mode setting only when child mode
    // is on.
    bookmarksEnabled = true;
    if (childModeEnabled) {
      bookmarksEnabled =
          ILTApplication.getProfileChildModeBookmarkSetting(getBaseContext());
    }

    bookId = getIntent().getIntExtra("bookId", 0);
    bookMetaData = ILTAPI.getInstance().getBookWithId(bookId);

    // With no metadata or no availability, setup stops here: nothing is downloaded, epub3Cache
    // stays null, and the box's OK finishes the activity.
    if (bookMetaData == null || bookMetaData.availabilityIsNone()) {
      showBookDownloadError();
      return;
    }

    // Remembered so that onDestroy deletes this book's cached and downloaded files.
    bookIsRestricted = bookMetaData.availabilityIsRestricted();

    epub3Cache = Epub3Cache.getInstance(this);
    // Initialisation and the callback both come before downloadAndCacheBook, the call that starts
    // the work this callback reports.
    epub3Cache.initWithBookId(
        bookMetaData.bookId,
        bookMetaData.getDefaultLanguageKeyForBook(),
        bookMetaData.audioLanguages,
        bookMetaData.videoLanguages);
    epub3Cache.setCallback(
        new Epub3Cache.Callback() {
          @Override
          public void failedWithError(Epub3Cache epub3CacheRef, String errorMessage) {
            debug_log(errorMessage);
            // 404 and 403 responses are only treated as errors for content.opf
            if (errorMessage.contains("code=404") && !errorMessage.contains("content.opf")) {
              return;
            }
            if (errorMessage.contains("code=403") && !errorMessage.contains("content.opf")) {
              return;
            }

            // Only the first reported failure opens a box; later ones are dropped while
            // isErrorBoxOpen is true.
            if (!isErrorBoxOpen) {
              showBookDownloadError();
            }
          }

          @Override
          public void downloadPageComplete(Epub3Cache epub3CacheRef) {
            // Opens the book only when at least one page is ready and the manifest's files are
            // downloading or downloaded; otherwise the download is treated as failed.
            if (epub3CacheRef.bookPagesReady < 1
                || !epub3CacheRef.referredFilesInManifestDownloadingOrDownloaded) {
              showBookDownloadError();
              return;
            }
            hideProgressBar();
            openBook();
            epub3CacheRef.setCallback(null);
          }

          @Override
          public void downloadFileComplete(Epub3Cache epub3CacheRef) {
            int manifestFileCount = epub3CacheRef.getManifestCount();
            // Manifests with fewer than 10 files show no progress updates.
            if (manifestFileCount < 10) {
              return;
            }
            if (totalFilesToDownload < manifestFileCount) {
              totalFilesToDownload = manifestFileCount;
            }
            int fileListCount = epub3CacheRef.getFileListCount();
            if (totalFilesToDownload < fileListCount) {
              totalFilesToDownload = fileListCount;
            }
            // fileListCount is treated as the files still pending, so 40 total with 25 listed
            // shows 15 of 40. The max with 0 keeps the progress from going negative.
            int progress = Math.max(totalFilesToDownload - fileListCount, 0);
            showProgressBarWithProgress(progress, totalFilesToDownload);
          }

          @Override
          public void downloadComplete(Epub3Cache epub3CacheRef) {
            hideProgressBar();
            // Opens the book as downloadPageComplete does, but without checking page readiness.
            openBook();
            epub3CacheRef.setCallback(null);
          }
        });

    setupProgressBar();
    epub3Cache.downloadAndCacheBook();
  }

  @Override
  protected void attachBaseContext(final Context base) {
    // The activity runs on a base context whose configuration ILTApplication has updated.
    super.attachBaseContext(ILTApplication.updateConfigurationContext(base));
  }

  /**
   * Bound to the main looper, so the authorization check always runs on the UI thread.
   */
  private final Handler authorizationHandler = new Handler(Looper.getMainLooper());
  private final Runnable authorizationRunnable =
      () -> {
        debug_log("FrogReaderActivity:authorize");
        ILTOpenId openId = ILTOpenId.getInstance();
        if (openId == null) {
          return;
        }
        // Offline but authorized for offline use: no check is made and the cycle is not
        // rescheduled.
        if (!openId.hasInternetConnection() && openId.isAuthorizedForOfflineUse()) {
          return;
        }
        if (openId.shouldRefreshAuthentication()) {
          openId.authorize(FrogReaderActivity.this);
        }
        // Reschedules itself 900,000 ms (15 minutes) later. Either early return ends the cycle
        // until the next onStart posts it again.
        authorizationHandler.postDelayed(this.authorizationRunnable, 15 * 60 * 1000);
      };

  @Override
  protected void onStart() {
    super.onStart();
    // Runs the first check at once on every start.
    authorizationHandler.post(authorizationRunnable);
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Removing pending runs stops the 15-minute cycle while the activity is not visible.
    authorizationHandler.removeCallbacks(authorizationRunnable);
    this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    hideProgressBar();
  }

  @Override
  protected void onDestroy() {
    // epub3Cache is null here when onCreate returned early for a missing or unavailable book.
    if (epub3Cache != null) {
      epub3Cache.cancelAllAndReset();
    }

    // The mute choice is stored only when the audio button exists and is enabled; true means the
    // button carries the off tag.
    if (audioButtonEnabled()) {
      ILTApplication.storeProfileAudioOffSetting(
          FrogReaderActivity.this, audioButtonIsOff());
    }

    checkForAndCleanUpBookCacheIfNeeded();

    if (webView != null) {
      webView.clearView();
      webView.freeMemory();
      webView.removeAllViews();
      // onPause is invoked through reflection before destroy, and any exception from that call is
      // ignored.
      try {
        Class.forName("android.webkit.WebView")
            .getMethod("onPause")
            .invoke(webView);
      } catch (Exception exception) {
        // ignored
      }
      webView.destroy();
    }

    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  private void openBook() {
    webView.setVisibility(View.VISIBLE);

    // Path of the book's root file inside the local cache, which Epub3Content opens below.
    String rootPath = epub3Cache.getBookRootFile().getPath();

    epub3Content = new Epub3Content(this);
    epub3Content.initWithPaths("", rootPath);
    epub3Content.openWithLanguageKey(null);

    String firstPageUrl = epub3Content.urlForPageWithIndex(1);
    // A null or empty URL shows the error box instead of loading anything.
    if (firstPageUrl == null || firstPageUrl.length() == 0) {
      debug_log("loadFirstPage:firstPageUrl is empty");
      showBookDownloadError();
      return;
    }
    debug_log("load firstPageWebView:" + firstPageUrl);
    webView.clearCache(true);
    webView.loadUrl("file://" + firstPageUrl);
    hideProgressBar();
  }

  private void closePressed() {
    finish();
  }

  private void audioTogglePressed() {
    // The button's tag holds the mute state: a non-null tag means off. Each branch changes the
    // music stream and the icon with its tag together, so the two stay in step.
    if (audioButtonIsOff()) {
      audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
      audioButtonShowOn();
    } else {
      audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
      audioButtonShowOff();
    }
  }

  private boolean audioButtonEnabled() {
    Button audioButton = menuFrame.findViewById(R.id.frog_audio_button);
    if (audioButton == null) {
      // A missing button counts as disabled, so onDestroy then stores nothing.
      return false;
    }
    return audioButton.isEnabled();
  }

  private boolean audioButtonIsOff() {
    Button audioButton = menuFrame.findViewById(R.id.frog_audio_button);
    if (audioButton == null) {
      return false;
    }
    return audioButton.getTag() != null;
  }

  private void audioButtonShowOff() {
    Button audioButton = menuFrame.findViewById(R.id.frog_audio_button);
    if (audioButton == null) {
      return;
    }
    audioButton.setBackgroundResource(R.drawable.icon_sound_off);
    audioButton.setTag("off");
  }

  private void audioButtonShowOn() {
    Button audioButton = menuFrame.findViewById(R.id.frog_audio_button);
    if (audioButton == null) {
      return;
    }
    audioButton.setBackgroundResource(R.drawable.icon_sound_on);
    audioButton.setTag(null);
  }

  /**
   * Only the icon changes; a click still goes through closePressed and finishes the activity.
   */
  private void setCloseButtonToChildModeOffButton() {
    Button closeButton = menuFrame.findViewById(R.id.frog_close_button);
    if (closeButton == null) {
      return;
    }
    closeButton.setBackgroundResource(R.drawable.icon_childmode_off);
  }

  private void setupProgressBar() {
    ProgressBar progressBar = findViewById(R.id.frog_progressBar);
    if (progressBar != null) {
      progressBar.setIndeterminate(false);
    }
  }

  private void showProgressBar() {
    ProgressBar progressBar = findViewById(R.id.frog_progressBar);
    if (progressBar != null) {
      if (!progressBar.isIndeterminate()) {
        progressBar.setVisibility(View.GONE);
        progressBar.setIndeterminate(true);
      }
      progressBar.setVisibility(View.VISIBLE);
      progressBar.animate();
    }
  }

  private void showProgressBarWithProgress(int progress, int max) {
    ProgressBar progressBar = findViewById(R.id.frog_progressBar);
    if (progressBar != null) {
      progressBar.setIndeterminate(false);
      progressBar.setMax(max);
      // Animated progress needs API 24 (N); older versions set the value without animation.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        progressBar.setProgress(progress, true);
      } else {
        progressBar.setProgress(progress);
      }
    }
  }

  private void hideProgressBar() {
    ProgressBar progressBar = findViewById(R.id.frog_progressBar);
    if (progressBar != null) {
      progressBar.setIndeterminate(false);
      progressBar.setVisibility(View.GONE);
    }
  }

  private void showBookDownloadError() {
    // Set before the box is posted, so failures that arrive before it appears are already
    // suppressed.
    isErrorBoxOpen = true;
    presentMessageBox(
        getString(R.string.error_fault_in_book_title),
        getString(R.string.error_fault_in_book_message),
        new MessageBoxFragment.Callback() {
          @Override
          public void okPressed(MessageBoxFragment messageBoxFragment) {
            // OK finishes the activity, so the flag is cleared only as the reader closes.
            FrogReaderActivity.this.finish();
            isErrorBoxOpen = false;
          }
        });
  }

  private void presentMessageBox(
      String title, String message, MessageBoxFragment.Callback callback) {
    // runOnUiThread lets callers on any thread show the box, since views and fragment transactions
    // need the main thread.
    runOnUiThread(
        () -> {
          hideProgressBar();
          MessageBoxFragment messageBoxFragment = new MessageBoxFragment();
          messageBoxFragment.title = title;
          messageBoxFragment.message = message;
          messageBoxFragment.setCallback(callback);
          messageBoxFragment.show(
              getSupportFragmentManager().beginTransaction(), MessageBoxFragment.TAG);
        });
  }

  private void connectButtonsToListenerForView(View rootView) {
    if (rootView == null) {
      return;
    }
    // getTouchables collects touchable views in the subtree, and only the buttons among them get
    // the shared listener.
    for (View view : rootView.getTouchables()) {
      if (view instanceof Button || view instanceof ImageButton) {
        view.setOnClickListener(onClickListener);
      }
    }
  }

  private void checkForAndCleanUpBookCacheIfNeeded() {
    // For restricted books, both this book's cache entry and its downloaded EPUB are removed.
    if (bookIsRestricted) {
      Epub3Cache.getInstance(this).clearEpubCacheForBookId(bookId);
      Epub3DownloadManager.getInstance(this).deleteBookEpubForBookWithId(bookId);
    }
  }

  private void debug_log(String message) {
    // Tags each message with the simple class name.
    Log.d(getClass().getSimpleName(), message);
  }
}
