/*
 * Loader callbacks that load, on a background thread, a word whose length comes from the "w_l"
 * argument, using TimeFormatter.getWord; subclasses handle the result in onLoadFinished.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.Loader;

import util.TimeFormatter;
import loaders.BaseLoaderCallbacks;
import loaders.LoaderBase;

public abstract class ModeLoaderCallbacks extends BaseLoaderCallbacks {

    private Context context;

    public ModeLoaderCallbacks(Context context) {
        this.context = context;
    }

    @Override
    public Loader onCreateLoader(int id, final Bundle args) {
        return new LoaderBase(context) {
            @Override
            public String loadInBackground() {
                int wordLength = args.getInt("w_l");
                return new TimeFormatter(context).getWord(wordLength);
            }
        };
    }
}
