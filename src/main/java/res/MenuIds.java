package res;

import com.imdev.balda.R;

/** Names the aapt-made R.menu ids. */
public final class MenuIds {
    /**
     * Each field keeps its menu resource's name.
     */
    public static final int account_menu = R.menu.account_menu;
    public static final int avatar_menu = R.menu.avatar_menu;
}
