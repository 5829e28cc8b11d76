package loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/** Runs loadInBackground off the main thread as soon as the loader starts. */
public abstract class LoaderBase extends AsyncTaskLoader<Object> {

    public LoaderBase(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // An AsyncTaskLoader loads only when forced. This loads again on every start, keeping no
        // earlier result.
        forceLoad();
    }
}
