/*
 * Menu with rules and about buttons that opens the matching screen through MainActivity, reusing
 * each screen once it is built. Clicks less than a second apart are dropped. On low memory both
 * cached screens are released and are built again on the next click.
 */
package app.fragments;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.imdev.balda.MainActivity;

import res.LayoutIds;
import res.ViewIds;

public class MenuFragment extends Fragment implements View.OnClickListener {

    private MainActivity activity;
    /**
     * Zero at first, so the first click passes once the device has been up for a second.
     * elapsedRealtime counts from boot and does not change with the wall clock.
     */
    private long lastClickTime;
    private RulesFragment rulesFragment;
    private AboutFragment aboutFragment;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_menu, container, false);

        view.findViewById(ViewIds.about_button).setOnClickListener(this);
        view.findViewById(ViewIds.rules_button).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Ignore clicks that come less than a second after the previous one.
        long duration = SystemClock.elapsedRealtime() - lastClickTime;
        if (duration < 1000) {
            return;
        }
        // Only accepted clicks update this time, so the one-second window runs from the last
        // accepted click.
        lastClickTime = SystemClock.elapsedRealtime();

        Fragment fragment = null;
        int id = v.getId();
        if (id == ViewIds.rules_button) {
            if (rulesFragment == null) {
                rulesFragment = new RulesFragment();
            }
            fragment = rulesFragment;
        } else if (id == ViewIds.about_button) {
            if (aboutFragment == null) {
                aboutFragment = new AboutFragment();
            }
            fragment = aboutFragment;
        }

        activity.showFragment(fragment, null);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        rulesFragment = null;
        aboutFragment = null;
    }
}
