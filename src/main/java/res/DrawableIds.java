package res;

import com.imdev.balda.R;

/** Names the aapt-made R.drawable ids. */
public final class DrawableIds {
    /**
     * timerBlink maps to timer_blink; field and resource names differ.
     */
    public static final int default_avatar = R.drawable.default_avatar;
    public static final int timerBlink = R.drawable.timer_blink;
}
