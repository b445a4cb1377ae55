/*
 * Horizontal bar with a grey cancel button, a title filling the middle and a green accept button.
 * Both buttons get their click handler from button, which tells them apart by the id it was given
 * and forwards to the Listener set through setOnAcceptListener; until one is set, clicks are
 * ignored.
 */
package com.brinedor.fotoproedit.view.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import camera.video.msqrd.face.swap.stickers.R;

/** The editor's bar: cancel, title, accept. */
public class ProEidtActionBarView extends LinearLayout {
    public interface Listener {
        void onCancel();

        void onAccept();
    }

    private final TextView titleView;
    private Listener listener;

    public ProEidtActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xFF333333);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Color.WHITE);
        addView(button(context, R.id.action_cancel, R.string.zimu_cancel, 0xFF757575));
        // Width 0 with weight 1 gives the title all the space between the buttons, so its centred
        // text sits midway between them.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(button(context, R.id.action_accept, R.string.zimu_accept, 0xFF2E7D32));
    }

    /**
     * The id is captured so the shared handler can tell which button was pressed.
     */
    private Button button(Context context, final int id, int text, int color) {
        Button b = new Button(context);
        b.setId(id);
        b.setText(text);
        b.setBackgroundColor(color);
        b.setTextColor(Color.WHITE);
        b.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                // Any id other than cancel counts as accept.
                if (id == R.id.action_cancel) {
                    listener.onCancel();
                } else {
                    listener.onAccept();
                }
            }
        });
        return b;
    }

    public void setActionBarTitle(String title) {
        // Can be called at any time; the text is replaced at once.
        titleView.setText(title);
    }

    public void setOnAcceptListener(Listener l) {
        listener = l;
    }
}
