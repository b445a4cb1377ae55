/*
 * Single-line text input with a done button. The host fills it with setMaxLength and
 * setDisplayText and gets the text back through Listener when the user confirms. Both the done
 * button and the keyboard's action key call confirm, which passes the current text and leaves the
 * field as it is.
 */
package com.brinedor.global;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import camera.video.msqrd.face.swap.stickers.R;

/** An input bar (edit field and done button) shown above the soft keyboard. */
public class TCustomTextInputView extends LinearLayout {
    public interface Listener {
        void onTextConfirmed(String string);
    }

    private final EditText editText;
    private Listener listener;

    public TCustomTextInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFEEEEEE);
        editText = new EditText(context);
        editText.setSingleLine();
        // Single-line mode keeps Enter from adding a newline, and the keyboard shows a Done
        // action.
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action, whatever its id, confirms. Returning true consumes the
                // action, so the keyboard's default handling does not run.
                confirm();
                return true;
            }
        });
        Button done = new Button(context);
        done.setId(R.id.input_done);
        done.setText(R.string.zimu_done);
        done.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        // The field takes all the width the done button leaves.
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(done);
    }

    private void confirm() {
        if (listener != null) {
            // The text is sent as it stands, even if empty; nothing is cleared afterwards.
            listener.onTextConfirmed(editText.getText().toString());
        }
    }

    public void setTCustomTextInputLisener(Listener l) {
        listener = l;
    }

    public EditText getEditText() {
        return editText;
    }

    public void setMaxLength(int max) {
        // This replaces every earlier filter. The limit also applies to setText, so call it before
        // setDisplayText. Example: with max 10, a 15-character display text keeps its first 10
        // characters.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
    }

    public void setDisplayText(String text) {
        editText.setText(text);
        // The selection uses the length after filtering, which puts the cursor at the end so the
        // user appends.
        editText.setSelection(editText.getText().length());
    }
}
