package res;

import com.imdev.balda.R;

/** Names the aapt-made R.integer ids. */
public final class IntegerIds {
    /**
     * The field name matches the resource name exactly.
     */
    public static final int animationDuration = R.integer.animationDuration;
}
