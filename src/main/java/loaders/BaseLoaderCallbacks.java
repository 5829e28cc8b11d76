package loaders;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

/** Loader callbacks that keep nothing to release on reset. */
public abstract class BaseLoaderCallbacks implements LoaderManager.LoaderCallbacks {

    /**
     * Raw LoaderCallbacks, so loaders deliver their results as Object.
     */
    @Override
    public void onLoaderReset(Loader loader) {
    }
}
