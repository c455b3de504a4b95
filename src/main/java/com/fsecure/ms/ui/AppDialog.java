package com.fsecure.ms.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fsecure.ms.windstream.R;

/**
 * Shows the app's dialogs as dialog fragments and hands the user's answer to a listener. A dialog
 * shown without a message says what its id is for (114: the app could not be verified).
 */
public final class AppDialog extends DialogFragment {
    /** The answer of the dialog's button. */
    public static final int RESULT_OK = 2;
    private IDialogListener listener;

    public interface IDialogListener {
        void onDialogResult(int result, String link);

        void onDialogEvent(int event, String link);
    }

    public static AppDialog show(int id, String title, String message, FragmentActivity activity, IDialogListener listener) {
        AppDialog dialog = new AppDialog();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("title", title);
        args.putString("message", message);
        dialog.setArguments(args);
        dialog.listener = listener;
        dialog.show(activity.getSupportFragmentManager(), "dialog" + id);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        String message = args.getString("message");
        if (message == null && args.getInt("id") == 114)
            message = getString(R.string.app_not_verified_text);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(args.getString("title"))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (listener != null)
                        listener.onDialogResult(RESULT_OK, null);
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (listener != null)
            listener.onDialogEvent(requireArguments().getInt("id"), null);
    }
}
