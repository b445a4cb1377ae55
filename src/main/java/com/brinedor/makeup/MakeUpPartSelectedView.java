/*
 * Column of four toggle buttons whose checked states mirror a MakeUpPartState. initSetting clears
 * and rebuilds the toggles from a state and a listener. After any toggle changes, the view reads
 * all four buttons back by child index into a new state and reports it. The child order must
 * therefore stay eyes, lips, blush and foundation, matching NAMES and the indices isOn is given.
 */
package com.brinedor.makeup;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import camera.video.msqrd.face.swap.stickers.R;
import unnamed.MakeUpPartState;

/** Four toggles (eyes, lips, blush, foundation); each change reports a new state. */
public class MakeUpPartSelectedView extends LinearLayout {
    public interface OnPartStateChangedListener {
        void onPartStateChanged(MakeUpPartState state);
    }

    private static final int[] NAMES = {R.string.part_eyes, R.string.part_lips, R.string.part_blush, R.string.part_foundation};

    public MakeUpPartSelectedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void initSetting(MakeUpPartState state, final OnPartStateChangedListener listener) {
        removeAllViews();
        // Same order as NAMES, so on[i] belongs to the button built for NAMES[i].
        boolean[] on = {state.eyesEnabled, state.lipsEnabled, state.blushEnabled, state.foundationEnabled};
        // The first matching state set wins: checked buttons get the selected colour, and the
        // empty set matches every other case.
        ColorStateList textColors = new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{getResources().getColor(R.color.makeup_item_selected), getResources().getColor(R.color.unselected_bg)});
        for (int i = 0; i < NAMES.length; i++) {
            ToggleButton button = new ToggleButton(getContext());
            CharSequence name = getContext().getText(NAMES[i]);
            // The same text for on and off, so only the text colour shows the state.
            button.setTextOn(name);
            button.setTextOff(name);
            // The checked state is set before the listener is attached, so building the toggles
            // reports nothing.
            button.setChecked(on[i]);
            button.setTextColor(textColors);
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A new state is built from all four buttons each time. Example: turning lips
                    // off while the others are on reports eyes true, lips false, blush true,
                    // foundation true.
                    MakeUpPartState s = new MakeUpPartState();
                    s.eyesEnabled = isOn(0);
                    s.lipsEnabled = isOn(1);
                    s.blushEnabled = isOn(2);
                    s.foundationEnabled = isOn(3);
                    listener.onPartStateChanged(s);
                }
            });
            addView(button);
        }
    }

    private boolean isOn(int index) {
        // The child index equals the part position. The cast holds because initSetting removes all
        // views before adding only toggles.
        return ((ToggleButton) getChildAt(index)).isChecked();
    }
}
