/*
 * Each field copies an R.color id, and that number can change from build to build, so keep field
 * names rather than the numbers in saved data.
 */
package res;

import com.imdev.balda.R;

/** Names the aapt-made R.color ids. */
public final class ColorIds {
    public static final int highlight = R.color.highlight;
    /**
     * Every field here has the same name as its resource.
     */
    public static final int own_message_background = R.color.own_message_background;
    public static final int boardBackground = R.color.boardBackground;
    public static final int boardChain = R.color.boardChain;
    public static final int boardDisabled = R.color.boardDisabled;
    public static final int boardGrid = R.color.boardGrid;
    public static final int boardLetter = R.color.boardLetter;
    public static final int boardPending = R.color.boardPending;
}
