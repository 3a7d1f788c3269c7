/*
 * Dialog fragment that shows the title and message set on its public fields before it is shown.
 * Its single OK button reports to the callback.
 */
package se.calbedex.polyglutt.ui.shared;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class MessageBoxFragment extends DialogFragment {

  public static final String TAG = "MessageBoxFragment";

  public String title;
  public String message;
  private Callback callback;

  public interface Callback {
    void okPressed(MessageBoxFragment messageBoxFragment);
  }

  public void setCallback(Callback callback) {
    this.callback = callback;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    return new AlertDialog.Builder(requireContext())
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(
            android.R.string.ok,
            (dialog, which) -> {
              // Without a callback, OK only closes the dialog.
              if (callback != null) {
                callback.okPressed(this);
              }
            })
        .create();
  }
}
