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
        Button cancel = new Button(context);
        cancel.setId(R.id.action_cancel);
        cancel.setText(R.string.zimu_cancel);
        cancel.setBackgroundColor(0xFF757575);
        cancel.setTextColor(Color.WHITE);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Color.WHITE);
        Button accept = new Button(context);
        accept.setId(R.id.action_accept);
        accept.setText(R.string.zimu_accept);
        accept.setBackgroundColor(0xFF2E7D32);
        accept.setTextColor(Color.WHITE);
        addView(cancel);
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(accept);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        accept.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAccept();
                }
            }
        });
    }

    public void setActionBarTitle(String title) {
        titleView.setText(title);
    }

    public void setOnAcceptListener(Listener l) {
        listener = l;
    }
}
