/*
 * Builds one library tile in its constructor: a background in the style's colour, an optional icon
 * loaded by the given ImageWorker, and a label along the bottom. The lock state is computed once,
 * so a style shared later shows unlocked only after the library builds new cells. Taps on an
 * unlocked tile go to onItemSelected.
 */
package com.brinedor.fotoproedit.activity.zimu;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import camera.video.msqrd.face.swap.stickers.R;

import unnamed.ImageWorker;
import unnamed.StickerShareHelper;

/** One caption of the library: its picture and name, or a lock until the style is shared. */
public class TZiMuViewCell extends FrameLayout {
    /**
     * Callbacks shared by the tiles and the library panel's refresh and close buttons.
     */
    public interface ZiMuCellListener {
        void onCloseLibrary();

        void onLoadFinished(boolean isSucess);

        void onReloadRequested(boolean isShowLoading);

        void onItemSelected(TZiMuResInfo resInfo, boolean isAddWebView);

        void onStartLoading();
    }

    public TZiMuViewCell(Context context, final TZiMuResInfo info, ImageWorker worker, final ZiMuCellListener listener) {
        super(context);
        setBackgroundColor(info.bgColor);
        // A style without an iconUrl shows only its colour and label.
        if (info.iconUrl != null) {
            ImageView icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(icon);
            worker.loadImage(info.iconUrl, icon);
        }
        // Locked only when the style requires sharing and has not been shared yet.
        final boolean locked = info.shareLock && !StickerShareHelper.isStyleShared(info.resId);
        TextView label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(info.textColor);
        label.setText(locked ? getResources().getString(R.string.zimu_share_unlock) : info.name);
        if (locked) {
            // Translucent black dims the tile behind the unlock text.
            label.setBackgroundColor(0x99000000);
        }
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!locked && listener != null) {
                    // Every tap from a tile passes false for isAddWebView.
                    listener.onItemSelected(info, false);
                }
            }
        });
    }
}
