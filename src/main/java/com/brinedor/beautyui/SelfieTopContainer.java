/*
 * Builds the top bar in code: an icon-only flash button of fixed width, then settings and
 * switch-camera buttons that share the remaining width. Clicks go to one TopBarListener. A flash
 * click only reports the click; the icon changes only when outside code calls setFlashState. A
 * settings click also reports the window y of the bar's bottom edge, so a menu can be placed under
 * the bar.
 */
package com.brinedor.beautyui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import camera.video.msqrd.face.swap.stickers.R;

/** The top title bar: flash, settings and switch-camera buttons. */
public class SelfieTopContainer extends LinearLayout implements View.OnClickListener {
    public interface TopBarListener {
        void onFlashClick();
        void onSettingClick(int y);
        void onSwitchCameraClick();
    }

    private final Button flashBtn, settingBtn, switchBtn;
    private TopBarListener listener;

    public SelfieTopContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        // Text 0 means no label, and addButton then gives the button a fixed 36 dp width instead
        // of a weighted share.
        flashBtn = addButton(R.id.btn_selfie_flash, 0, R.drawable.btn_flash_auto);
        settingBtn = addButton(R.id.btn_selfie_setting, R.string.camera_settings, R.drawable.btn_selfie_top);
        switchBtn = addButton(R.id.btn_selfie_switch, R.string.camera_switch, R.drawable.btn_selfie_top);
    }

    private Button addButton(int id, int text, int background) {
        Button b = new Button(getContext());
        b.setId(id);
        if (text != 0) b.setText(text);
        b.setTextSize(11);
        b.setTextColor(Color.WHITE);
        b.setBackgroundResource(background);
        b.setOnClickListener(this);
        float d = getResources().getDisplayMetrics().density;
        // Labelled buttons get width 0 and weight 1, so they split the leftover width equally. At
        // density 3 every button is 108 px tall with 48 px margins on each side.
        LayoutParams lp = new LayoutParams(text == 0 ? (int) (36 * d) : 0, (int) (36 * d), text == 0 ? 0 : 1);
        lp.leftMargin = lp.rightMargin = (int) (16 * d);
        addView(b, lp);
        return b;
    }

    public void setListener(TopBarListener l) { listener = l; }

    /** The flash index of the back camera: the bar shows the flash by setFlashState alone. */
    public void setFlashFlag(int flashIndex) { }

    /** which: the flash button (0); drawableResId: its icon. */
    public void setFlashState(int which, int drawableResId) {
        // The which argument is not read; the flash button is always the one updated.
        flashBtn.setBackgroundResource(drawableResId);
    }

    @Override
    public void onClick(View v) {
        if (listener == null) return;
        if (v == flashBtn) listener.onFlashClick();
        else if (v == switchBtn) listener.onSwitchCameraClick();
        else {
            int[] loc = new int[2];
            getLocationInWindow(loc);
            // loc[1] is the bar's top in window coordinates, and adding its height gives the
            // bottom edge, e.g. top 24 and height 108 report 132.
            listener.onSettingClick(loc[1] + getHeight());
        }
    }
}
