package res;

import com.imdev.balda.R;

/** Names the aapt-made R.raw ids. */
public final class RawIds {
    /**
     * Field names are camelCase forms of the raw file names.
     */
    public static final int moveSound = R.raw.move_sound;
    public static final int timerWarning = R.raw.timer_warning;
}
