/*
 * Field names are camelCase where the resources use snake_case, for example popEnter for
 * pop_enter.
 */
package res;

import com.imdev.balda.R;

/** Names the aapt-made R.anim ids. */
public final class AnimIds {
    public static final int enter = R.anim.enter;
    public static final int exit = R.anim.exit;
    public static final int popEnter = R.anim.pop_enter;
    public static final int popExit = R.anim.pop_exit;
}
