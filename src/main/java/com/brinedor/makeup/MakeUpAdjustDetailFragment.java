/*
 * Screen for adjusting makeup strength. It shows the current picture from MakeUpCallback and a
 * slider set from the given alpha. When the user releases the slider, the engine is refreshed with
 * this fragment's themes at the new strength, and a fresh mutable copy of the original bitmap is
 * drawn into. That copy becomes both the shown image and the result. Save hands the latest result
 * to the callback and back calls onBack. setCallback must come before the view is created, since
 * onCreateView reads the current bitmap through it.
 */
package com.brinedor.makeup;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.util.ArrayList;

import camera.video.msqrd.face.swap.stickers.R;
import unnamed.MakeUpCallback;
import unnamed.MakeUpEngine;
import unnamed.MakeUpPartState;
import unnamed.MakeUpTheme;

/** Fine-tune: re-renders the enabled themes at the strength its slider gives; save hands the result back. */
public class MakeUpAdjustDetailFragment extends Fragment {
    private ArrayList<MakeUpTheme> themes;
    /**
     * Strength from 0 to 1; the slider shows it as a progress value out of 100.
     */
    private float alpha;
    private MakeUpCallback callback;
    /**
     * Starts as the current bitmap, so saving without moving the slider hands that bitmap back
     * unchanged.
     */
    private Bitmap result;
    private ImageView imageView;

    public static MakeUpAdjustDetailFragment newInstance(ArrayList<MakeUpTheme> themes, float alpha, MakeUpPartState state) {
        MakeUpAdjustDetailFragment fragment = new MakeUpAdjustDetailFragment();
        fragment.themes = themes;
        fragment.alpha = alpha;
        return fragment;
    }

    public void setCallback(MakeUpCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_makeup_adjust, container, false);
        imageView = (ImageView) view.findViewById(R.id.adjust_image);
        result = callback.getCurrentBitmap();
        imageView.setImageBitmap(result);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.adjust_seekbar);
        // Example: 0.347 rounds to 35.
        seekBar.setProgress(Math.round(alpha * 100));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Rendering happens only when the finger lifts, not at each step of a drag.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                MakeUpEngine engine = callback.getMakeUpEngine();
                // Example: progress 60 becomes 0.6. The false flag and the engine's own offset are
                // passed through as they are.
                engine.refreshThemes(themes, seekBar.getProgress() / 100.0f, false, engine.getOffset());
                // Each render starts from a new copy of the original, so strengths do not stack on
                // an earlier render and the original is never drawn on.
                result = callback.getOriginalBitmap().copy(Bitmap.Config.ARGB_8888, true);
                engine.drawTo(result);
                imageView.setImageBitmap(result);
            }
        });
        view.findViewById(R.id.adjust_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSave(result);
            }
        });
        view.findViewById(R.id.adjust_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onBack();
            }
        });
        return view;
    }
}
