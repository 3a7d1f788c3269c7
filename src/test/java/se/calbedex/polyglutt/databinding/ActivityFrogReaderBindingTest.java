/*
 * Inflates the reader's generated view binding with the app theme and checks that its fields point
 * into the inflated tree. The root is frogRoot, and the audio button is a child of the menu frame.
 */
package se.calbedex.polyglutt.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.calbedex.polyglutt.utils.Theme;

@RunWith(RobolectricTestRunner.class)
public class ActivityFrogReaderBindingTest {

  @Test
  public void inflateBindsEveryViewAndALayoutLackingOneThrowsNamingIt() {
    ActivityFrogReaderBinding binding = ActivityFrogReaderBinding.inflate(LayoutInflater.from(
        new ContextThemeWrapper(RuntimeEnvironment.getApplication(), Theme.getAppTheme())));
    assertSame(binding.getRoot(), binding.frogRoot);
    assertSame(binding.frogMenuFrame, binding.frogAudioButton.getParent());
    // With the web view removed, binding the same tree again must fail with a
    // NullPointerException. Its message gives the view's full resource name.
    binding.frogContainer.removeView(binding.frogWebview);
    NullPointerException missing =
        assertThrows(NullPointerException.class, () -> ActivityFrogReaderBinding.bind(binding.getRoot()));
    assertEquals("Missing required view with ID: se.calbedex.polyglutt:id/frog_webview", missing.getMessage());
  }
}
