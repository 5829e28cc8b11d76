package styles;

import com.imdev.balda.R;

/** Attribute ids: AppCompat's theme attribute and the app's own themeOverlay. */
public final class Attrs {
    /**
     * Mirrors R.attr ids, so callers refer to them through this class.
     */
    public static final int theme = R.attr.theme;
    public static final int themeOverlay = R.attr.themeOverlay;
}
