package res;

import com.imdev.balda.R;

/** Names the aapt-made R.color ids. */
public final class ColorIds {
    public static final int highlight = R.color.highlight;
    public static final int own_message_background = R.color.own_message_background;
}
