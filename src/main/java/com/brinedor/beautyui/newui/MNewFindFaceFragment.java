/*
 * Shows the listener's bitmap with two markers for the eye centres and, when the user confirms,
 * reports the chosen points in bitmap pixel coordinates. Eye positions are kept in bitmap space
 * and mapped to the screen through the ImageView's image matrix. This happens on every layout
 * change and on every touch, so the markers follow the image however it is scaled. setListener
 * must be called before the view is created, because onCreateView reads the bitmap from the
 * listener.
 */
package com.brinedor.beautyui.newui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import camera.video.msqrd.face.swap.stickers.R;

/** Manual face: the user drags two eye markers onto the image; confirm reports them in bitmap coordinates. */
public class MNewFindFaceFragment extends Fragment {
    interface Listener {
        void onEyesConfirmed(PointF leftEyeCenter, PointF rightEyeCenter);

        Bitmap getBitmap();

        void onBack();
    }

    private Listener listener;
    private ImageView imageView;
    private final View[] markers = new View[2];
    /**
     * Eye centres in bitmap coordinates; markers[i] shows eyes[i].
     */
    private final PointF[] eyes = new PointF[2];

    static MNewFindFaceFragment newInstance() {
        return new MNewFindFaceFragment();
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find_face, container, false);
        imageView = (ImageView) view.findViewById(R.id.findface_image);
        markers[0] = view.findViewById(R.id.findface_left);
        markers[1] = view.findViewById(R.id.findface_right);
        Bitmap bmp = listener.getBitmap();
        imageView.setImageBitmap(bmp);
        // The starting guesses are 35% and 65% of the width at 40% of the height, e.g. (350,320)
        // and (650,320) in a 1000x800 bitmap.
        eyes[0] = new PointF(bmp.getWidth() * 0.35f, bmp.getHeight() * 0.4f);
        eyes[1] = new PointF(bmp.getWidth() * 0.65f, bmp.getHeight() * 0.4f);
        // Markers are placed after layout, when the image matrix and the marker sizes are known.
        imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                placeMarkers();
            }
        });
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touch, mapped into the bitmap, moves the nearer eye.
                Matrix inverse = new Matrix();
                // Inverting the bitmap-to-view matrix gives the view-to-bitmap mapping for the
                // touch point.
                imageView.getImageMatrix().invert(inverse);
                float[] p = {event.getX(), event.getY()};
                inverse.mapPoints(p);
                // Every down and move event re-picks the nearer eye, with ties going to eyes[0],
                // so dragging past the midpoint between the eyes switches which eye follows the
                // finger.
                int i = Math.hypot(p[0] - eyes[0].x, p[1] - eyes[0].y) <= Math.hypot(p[0] - eyes[1].x, p[1] - eyes[1].y) ? 0 : 1;
                eyes[i].set(p[0], p[1]);
                placeMarkers();
                return true;
            }
        });
        view.findViewById(R.id.findface_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ordering by x makes the first argument the eye further left in the bitmap even
                // after the markers have crossed; equal x reports eyes[0] as the left eye.
                int left = eyes[0].x <= eyes[1].x ? 0 : 1;
                listener.onEyesConfirmed(eyes[left], eyes[1 - left]);
            }
        });
        view.findViewById(R.id.findface_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBack();
            }
        });
        return view;
    }

    private void placeMarkers() {
        for (int i = 0; i < 2; i++) {
            float[] p = {eyes[i].x, eyes[i].y};
            imageView.getImageMatrix().mapPoints(p);
            // The mapped point is relative to the image view. Adding the view's left and top moves
            // it into the parent's coordinates, and subtracting half the marker size centres the
            // marker on it.
            markers[i].setX(imageView.getLeft() + p[0] - markers[i].getWidth() / 2f);
            markers[i].setY(imageView.getTop() + p[1] - markers[i].getHeight() / 2f);
        }
    }
}
