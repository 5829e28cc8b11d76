/*
 * Builds rows of letter buttons from a string, at most 11 keys per row, and passes each press to
 * one listener with the key's character. setLetters rebuilds every row on each call. The listener
 * may be set before or after setLetters, because the shared click handler reads the field only
 * when a key is pressed.
 */
package com.imdev.balda.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Rows of letter keys; each key reports its letter as given to setLetters.
 */
public class KeyboardView extends LinearLayout {

    public interface OnKeyClickedListener {
        void onKeyClicked(char letter);
    }

    private static final int KEYS_PER_ROW = 11;
    private OnKeyClickedListener listener;
    private final View.OnClickListener keyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                // The tag set in setLetters holds the boxed letter exactly as given, so the cast
                // unboxes the original case.
                listener.onKeyClicked((Character) v.getTag());
            }
        }
    };

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setLetters(String letters) {
        removeAllViews();
        // Converts 40 dp to pixels; for example, a density of 2.0 gives 80 px per row.
        int keyHeight = (int) (40 * getResources().getDisplayMetrics().density);
        LinearLayout row = null;
        for (int i = 0; i < letters.length(); i++) {
            // Starts a new row every 11 letters, so 23 letters give rows of 11, 11 and 1. Index 0
            // always creates the first row, so row is never null below. An empty string leaves no
            // rows.
            if (i % KEYS_PER_ROW == 0) {
                row = new LinearLayout(getContext());
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, keyHeight));
            }
            char letter = letters.charAt(i);
            Button key = new Button(getContext());
            key.setText(String.valueOf(Character.toUpperCase(letter)));
            key.setTag(letter);
            // Clearing the minimum sizes and the padding lets narrow keys share the row width
            // without being forced wider.
            key.setMinWidth(0);
            key.setMinimumWidth(0);
            key.setMinHeight(0);
            key.setMinimumHeight(0);
            key.setPadding(0, 0, 0, 0);
            key.setOnClickListener(keyListener);
            // Width 0 with weight 1 splits the row evenly, so a short last row gets wider keys.
            row.addView(key, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    public void setOnKeyClickedListener(OnKeyClickedListener listener) {
        this.listener = listener;
    }
}
