/*
 * Builds, configures and shows a progress dialog in one call. The dialog is returned already on
 * screen, so the caller keeps the reference to dismiss it later. All six settings are applied
 * before show, so the first frame already has the right message and cancel behaviour.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/** A modal "processing" spinner with a message. */
public class LoadingDialog extends ProgressDialog {
    public LoadingDialog(Context context) {
        super(context);
    }

    public static LoadingDialog show(Context context, CharSequence message, boolean indeterminate, boolean cancelable,
                                     DialogInterface.OnCancelListener cancelListener, boolean cancelOnTouchOutside) {
        LoadingDialog d = new LoadingDialog(context);
        d.setMessage(message);
        d.setIndeterminate(indeterminate);
        d.setCancelable(cancelable);
        d.setOnCancelListener(cancelListener);
        d.setCanceledOnTouchOutside(cancelOnTouchOutside);
        d.show();
        return d;
    }
}
