package com.imdev.balda.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view whose italic style can be switched on and off.
 */
public class SimpleTextView extends AppCompatTextView {

    public SimpleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItalicStyle(boolean italic) {
        // The style replaces the current one, so switching italic off drops bold as well.
        setTypeface(Typeface.create(getTypeface(), italic ? Typeface.ITALIC : Typeface.NORMAL));
    }
}
