/*
 * Binds the views of the frog reader layout to typed final fields so callers skip repeated id
 * lookups. Both inflate methods end in bind, and callers with an already inflated root can call
 * bind directly. bind looks up each required child by id, stops at the first one that is absent
 * and throws with that id's resource name. When every lookup succeeds, one constructor call builds
 * the immutable binding. The root must be a ConstraintLayout, and it is exposed both through
 * getRoot and as frogRoot.
 */
package se.calbedex.polyglutt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import se.calbedex.polyglutt.R;

public final class ActivityFrogReaderBinding implements ViewBinding {
  /**
   * Returned by getRoot; after bind it is the same instance as frogRoot.
   */
  @NonNull private final ConstraintLayout rootView;

  @NonNull public final Button frogAudioButton;

  @NonNull public final Button frogBookmarkButton;

  @NonNull public final Button frogCloseButton;

  @NonNull public final FrameLayout frogContainer;

  @NonNull public final ConstraintLayout frogMenuFrame;

  @NonNull public final FrameLayout frogMenuTopFrame;

  @NonNull public final CircularProgressIndicator frogProgressBar;

  /**
   * Not looked up by id: bind casts the root view itself into this field.
   */
  @NonNull public final ConstraintLayout frogRoot;

  @NonNull public final WebView frogWebview;

  private ActivityFrogReaderBinding(
      @NonNull final ConstraintLayout rootView,
      @NonNull final Button frogAudioButton,
      @NonNull final Button frogBookmarkButton,
      @NonNull final Button frogCloseButton,
      @NonNull final FrameLayout frogContainer,
      @NonNull final ConstraintLayout frogMenuFrame,
      @NonNull final FrameLayout frogMenuTopFrame,
      @NonNull final CircularProgressIndicator frogProgressBar,
      @NonNull final ConstraintLayout frogRoot,
      @NonNull final WebView frogWebview) {
    this.rootView = rootView;
    this.frogAudioButton = frogAudioButton;
    this.frogBookmarkButton = frogBookmarkButton;
    this.frogCloseButton = frogCloseButton;
    this.frogContainer = frogContainer;
    this.frogMenuFrame = frogMenuFrame;
    this.frogMenuTopFrame = frogMenuTopFrame;
    this.frogProgressBar = frogProgressBar;
    this.frogRoot = frogRoot;
    this.frogWebview = frogWebview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFrogReaderBinding inflate(@NonNull final LayoutInflater inflater) {
    // Shorthand that inflates with no parent and never attaches.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFrogReaderBinding inflate(
      @NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent,
      final boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching, so the returned view is the layout
    // root rather than the parent, and attaching is done by hand below. parent may be null only
    // when attachToParent is false, because addView is called on it.
    View root = inflater.inflate(R.layout.activity_frog_reader, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFrogReaderBinding bind(@NonNull final View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // A failed lookup breaks out of this labelled block with id still holding the id that failed.
    // That skips the return and reaches the throw below.
    missingId:
    {
      id = R.id.frog_audio_button;
      Button frogAudioButton = ViewBindings.findChildViewById(rootView, id);
      if (frogAudioButton == null) {
        break missingId;
      }

      id = R.id.frog_bookmark_button;
      Button frogBookmarkButton = ViewBindings.findChildViewById(rootView, id);
      if (frogBookmarkButton == null) {
        break missingId;
      }

      id = R.id.frog_close_button;
      Button frogCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (frogCloseButton == null) {
        break missingId;
      }

      id = R.id.frog_container;
      FrameLayout frogContainer = ViewBindings.findChildViewById(rootView, id);
      if (frogContainer == null) {
        break missingId;
      }

      id = R.id.frog_menu_frame;
      ConstraintLayout frogMenuFrame = ViewBindings.findChildViewById(rootView, id);
      if (frogMenuFrame == null) {
        break missingId;
      }

      id = R.id.frog_menu_top_frame;
      FrameLayout frogMenuTopFrame = ViewBindings.findChildViewById(rootView, id);
      if (frogMenuTopFrame == null) {
        break missingId;
      }

      id = R.id.frog_progressBar;
      CircularProgressIndicator frogProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (frogProgressBar == null) {
        break missingId;
      }

      // A root of another type makes this cast throw ClassCastException instead of the
      // missing-view error.
      ConstraintLayout frogRoot = (ConstraintLayout) rootView;

      id = R.id.frog_webview;
      WebView frogWebview = ViewBindings.findChildViewById(rootView, id);
      if (frogWebview == null) {
        break missingId;
      }

      return new ActivityFrogReaderBinding(
          (ConstraintLayout) rootView,
          frogAudioButton,
          frogBookmarkButton,
          frogCloseButton,
          frogContainer,
          frogMenuFrame,
          frogMenuTopFrame,
          frogProgressBar,
          frogRoot,
          frogWebview);
    }
    // Turns the last attempted id into its full resource name in package:type/entry form, so the
    // message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
