package ui;

import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import res.ViewIds;

/**
 * For a fragment shown over the game ("g"): on its first layout, pads its view so that it sits
 * between the game's top and bottom bars, which stay visible.
 */
public class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final Fragment fragment;

    public LayoutListener(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        View view = fragment.getView();
        if (view == null) {
            return;
        }
        // Removed only once the view exists, so only the first layout with a view pads it.
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        Fragment game = fragment.getParentFragmentManager().findFragmentByTag("g");
        if (game == null || game.getView() == null) {
            return;
        }
        View topBar = game.getView().findViewById(ViewIds.topBar);
        View bottomBar = game.getView().findViewById(ViewIds.bottomBar);

        int[] own = new int[2], top = new int[2], bottom = new int[2];
        view.getLocationInWindow(own);
        topBar.getLocationInWindow(top);
        bottomBar.getLocationInWindow(bottom);

        // Example: a top bar at y=0 with height 56 over a view at y=20 gives 36. A view starting
        // below the bar gets 0.
        int paddingTop = top[1] + topBar.getHeight() - own[1];
        // How far the view reaches past the bottom bar's top. A view at 20 with height 1000 and a
        // bar at 900 gives 120.
        int paddingBottom = own[1] + view.getHeight() - bottom[1];
        view.setPadding(view.getPaddingLeft(), Math.max(0, paddingTop),
                view.getPaddingRight(), Math.max(0, paddingBottom));
    }
}
