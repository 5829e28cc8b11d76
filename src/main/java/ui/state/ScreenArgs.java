/*
 * Bundles a context, a list of items, a saved-state Bundle and a PreferenceBase store into one
 * object whose references are fixed at construction.
 */
package ui.state;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

import persistence.PreferenceBase;

public class ScreenArgs {
    private final Context context;
    private final List items;
    private final Bundle savedState;
    private final PreferenceBase config;

    public ScreenArgs(Context context, List items, Bundle saved, PreferenceBase config) {
        this.context = context;
        this.items = items;
        this.savedState = saved;
        this.config = config;
    }
}
