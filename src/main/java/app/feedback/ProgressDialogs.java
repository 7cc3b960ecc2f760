/*
 * Builds an unshown progress dialog with an empty title and a message from a string resource; it
 * is non-cancelable, so the caller must dismiss it.
 */
package app.feedback;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogs {

    public static ProgressDialog newProgressDialog(Context context, int messageResId) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("");
        progressDialog.setMessage(context.getString(messageResId));
        progressDialog.setCancelable(false);
        return progressDialog;
    }
}
