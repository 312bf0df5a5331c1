/*
 * Shows one non-cancelable progress dialog with a message. Each show call stores a new dialog in
 * the static field, so hide and seText act on the most recent one. hide and seText do nothing when
 * no dialog is held, and they swallow any error thrown while dismissing or updating.
 */
package com.calroren.paintbynumber;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

public class MyProgressDialog {
    static Dialog mDialog;

    public static void show(Activity activity, int resource) {
        mDialog = new Dialog(activity);
        mDialog.setContentView(R.layout.progress);
        TextView t = mDialog.findViewById(R.id.progress_msg);
        t.setText(resource);
        // Not cancelable, so the dialog stays up until hide is called.
        mDialog.setCancelable(false);
        mDialog.show();
    }

    public static void hide() {
        try {
            if (mDialog != null)
                mDialog.dismiss();
            mDialog = null;
        } catch (Throwable throwable) {
        }
    }

    public static void seText(String status) {
        try {
            if (mDialog != null) {
                TextView t = mDialog.findViewById(R.id.progress_msg);
                t.setText(status);
            }
        } catch (Throwable throwable) {
        }
    }
}
