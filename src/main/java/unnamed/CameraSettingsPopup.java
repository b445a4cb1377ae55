/*
 * Builds a vertical popup in code, with six checkboxes and one button, and this object handles
 * clicks for all of them. IDS, LABELS and the state array in setSettingStates share one order:
 * intelligent beauty, delay, tap capture, then the three auto toggles. A new setting must
 * therefore go at the same position in each. Callers fill the boxes with setSettingStates before
 * showAt; a click then either goes to the listener or, for the last three boxes, is written
 * straight to CameraPrefs.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import camera.video.msqrd.face.swap.stickers.R;

/**
 * The camera settings popup. Delay, tap-to-capture and intelligent beauty go to the listener; the three auto
 * toggles, which have no callback, are persisted here; "correct face" goes to the listener.
 */
public class CameraSettingsPopup implements View.OnClickListener {
    public interface SettingsListener {
        void onDelayCaptureChanged(boolean flag);
        void onTapScreenCaptureChanged(boolean flag);
        void onIntelligentBeautyChanged(boolean flag);
        void onCorrectFaceClick();
    }

    /**
     * onClick assumes the auto toggles start at index 3, lining up with AUTO_KEYS[0..2].
     */
    private static final int[] IDS = {R.id.setting_intelligent_beauty, R.id.setting_delay, R.id.setting_tap_capture,
            R.id.setting_auto_blemish, R.id.setting_auto_beauty, R.id.setting_auto_eyebag};
    private static final int[] LABELS = {R.string.setting_intelligent_beauty, R.string.setting_delay, R.string.setting_tap_capture,
            R.string.setting_auto_blemish, R.string.setting_auto_beauty, R.string.setting_auto_eyebag};
    /**
     * AUTO_KEYS[i] is the preference key for IDS[i + 3].
     */
    private static final String[] AUTO_KEYS = {CameraPrefs.KEY_AUTO_BLEMISH, CameraPrefs.KEY_AUTO_BEAUTY, CameraPrefs.KEY_AUTO_EYEBAG};

    private final Activity activity;
    private final SettingsListener listener;
    /**
     * boxes[i] is the view for IDS[i].
     */
    private final CheckBox[] boxes = new CheckBox[IDS.length];
    private final PopupWindow popup;

    public CameraSettingsPopup(Activity activity, SettingsListener listener) {
        this.activity = activity;
        this.listener = listener;
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xE0303030);
        for (int i = 0; i < IDS.length; i++) {
            boxes[i] = new CheckBox(activity);
            // The fixed resource ids are how onClick tells the views apart.
            boxes[i].setId(IDS[i]);
            boxes[i].setText(LABELS[i]);
            boxes[i].setTextColor(Color.WHITE);
            boxes[i].setOnClickListener(this);
            panel.addView(boxes[i]);
        }
        Button correct = new Button(activity);
        correct.setId(R.id.setting_correct_face);
        correct.setText(R.string.setting_correct_face);
        correct.setOnClickListener(this);
        panel.addView(correct);
        // The popup is focusable, so it takes key input such as back; with a background drawable
        // set and outside touch allowed, a tap outside closes it.
        popup = new PopupWindow(panel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
    }

    public void setSettingStates(boolean intelligentBeauty, boolean delayCapture, boolean tapScreenCapture,
                                 boolean autoBlemish, boolean autoBeauty, boolean autoEyebag) {
        // Argument order must match IDS. setChecked does not fire the click listener, so filling
        // the boxes neither calls the listener nor writes preferences.
        boolean[] states = {intelligentBeauty, delayCapture, tapScreenCapture, autoBlemish, autoBeauty, autoEyebag};
        for (int i = 0; i < boxes.length; i++) boxes[i].setChecked(states[i]);
    }

    public void showAt(int x, int y) {
        // Because of the TOP | LEFT gravity, x and y are offsets from the top-left corner of the
        // window.
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, x, y);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The button is handled first because it is not a CheckBox and the cast below would fail
        // for it; the popup closes before the listener runs.
        if (id == R.id.setting_correct_face) {
            popup.dismiss();
            listener.onCorrectFaceClick();
            return;
        }
        // isChecked already shows the new state, because a CheckBox toggles before it calls its
        // click listener.
        boolean on = ((CheckBox) v).isChecked();
        // Only these three settings go to the listener; none of them is written to preferences
        // here.
        if (id == R.id.setting_delay) listener.onDelayCaptureChanged(on);
        else if (id == R.id.setting_tap_capture) listener.onTapScreenCaptureChanged(on);
        else if (id == R.id.setting_intelligent_beauty) listener.onIntelligentBeautyChanged(on);
        else {
            // Finds the auto toggle's key by index; an id that matches none of them is ignored.
            for (int i = 3; i < IDS.length; i++) {
                if (id == IDS[i]) CameraPrefs.putBoolean(AUTO_KEYS[i - 3], activity, on);
            }
        }
    }
}
