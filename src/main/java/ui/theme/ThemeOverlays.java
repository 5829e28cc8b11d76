/*
 * Wraps a view's context in a theme overlay taken from the view's attributes or default style,
 * then lays the view's own theme attribute over it. wrapContext drives this: readStyleResourceId
 * finds the overlay, and readThemeResourceId supplies the theme applied on top.
 */
package ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;
import styles.Attrs;

public abstract class ThemeOverlays {
    private static final int[] themeAttrs =
            { android.R.attr.theme, Attrs.theme };

    private static final int[] styleAttrs =
            { Attrs.themeOverlay };

    private static int readThemeResourceId(Context context, AttributeSet attrs) {
        TypedArray array =
                context.obtainStyledAttributes(attrs, themeAttrs);
        // Indexes follow themeAttrs: android:theme at index 0 wins, and the app's theme attribute
        // at index 1 is read only when index 0 holds no resource.
        int id = array.getResourceId(0, 0);
        if (id == 0)
            id =  array.getResourceId(1, 0);
        // recycle hands the TypedArray back to the framework, so it must come after the last read.
        array.recycle();
        return id;
    }

    private static int readStyleResourceId(Context context,
                                           AttributeSet attrs,
                                           int defStyleAttr,
                                           int defStyleRes) {
        TypedArray array = context.obtainStyledAttributes(attrs,
                styleAttrs, defStyleAttr, defStyleRes);
        int id = array.getResourceId(0, 0);
        array.recycle();
        return id;
    }

    // Wraps the context in the overlay theme unless it already carries that theme.
    public static Context wrapContext(Context from,
                                      AttributeSet attrs,
                                      int defStyleAttr,
                                      int defStyleRes) {
        int themeId = readStyleResourceId(from, attrs, defStyleAttr, defStyleRes);
        boolean wasWrapped = (from instanceof ContextThemeWrapper) &&
                ((ContextThemeWrapper) from).getThemeResId() == themeId;

        if (themeId!=0 && !wasWrapped){
            Context to = new ContextThemeWrapper(from, themeId);
            // Read from the original attributes after wrapping and applied with force set to true,
            // so the view's own theme overrides any matching overlay values.
            themeId = readThemeResourceId(from, attrs);
            if (themeId != 0) {
                to.getTheme().applyStyle(themeId, true);
            }
            from = to;
        }

        return from;
    }
}
