/*
 * Shows modal alert dialogs for an Activity. One method shows a fixed error dialog with a single
 * accept button. The other builds a confirm dialog in which the title and the negative button are
 * optional.
 */
package com.rendara.proactivanet.androidagent.utils;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.rendara.proactivanet.androidagent.R;

public class AlertUtils {

    /**
     * The accept button has no listener, so pressing it only closes the dialog. The dialog is not
     * cancelable, so back and outside taps do nothing.
     */
    public static void showErrorMessage(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(activity.getResources().getString(R.string.btn_accept), null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .show();
    }

    /**
     * title and negativeText must not be null because isEmpty is called on both. Pass an empty
     * string to leave out the title or the negative button.
     */
    public static void showMessage(Activity activity, String title, String message, String positiveText, String negativeText, DialogInterface.OnClickListener positiveButtonClickListener, DialogInterface.OnClickListener negativeButtonClickListener ) {
        final AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveButtonClickListener)
                .setCancelable(false);

        if ( !title.isEmpty() ) {
            builder.setTitle(title);
        }

        if ( !negativeText.isEmpty() ) {
            builder.setNegativeButton( negativeText, negativeButtonClickListener );
        }

        builder.show();
    }
}
