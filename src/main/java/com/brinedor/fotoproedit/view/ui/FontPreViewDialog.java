/*
 * Asks, in an AlertDialog held by a DialogFragment, whether to download a font. The caller creates
 * it with newInstance and must call setFontInfo before it is shown, because onCreateDialog reads
 * the font's display name. Download reports onFontConfirmed and cancel reports
 * onFontRejected(false). Every way of closing, buttons included, ends with onDismissed.
 */
package com.brinedor.fotoproedit.view.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import camera.video.msqrd.face.swap.stickers.R;
import unnamed.FontInfo;

/** Asks whether a font that is not on the device yet should be downloaded. */
public class FontPreViewDialog extends DialogFragment {
    public interface Callback {
        void onDismissed();

        void onFontConfirmed(FontInfo info);

        void onFontRejected(Boolean isNeedToTry);
    }

    /**
     * Plain fields set by the setters; each click reads whatever callback is set at that moment.
     */
    Callback callback;
    FontInfo fontInfo;

    public static FontPreViewDialog newInstance() {
        return new FontPreViewDialog();
    }

    public void setCallback(Callback cb) {
        callback = cb;
    }

    public void setFontInfo(FontInfo info) {
        fontInfo = info;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.wiw_font_preview_tip, fontInfo.displayName))
                .setPositiveButton(R.string.zimu_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) callback.onFontConfirmed(fontInfo);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel always passes false for isNeedToTry.
                        if (callback != null) callback.onFontRejected(false);
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Called after super, and for a button press after that button's callback, so onDismissed
        // comes last.
        if (callback != null) callback.onDismissed();
    }
}
