package chat.invite;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.Loader;

import org.jivesoftware.smack.AbstractXMPPConnection;

import data.store.AuthorizationStore;
import loaders.BaseLoaderCallbacks;
import loaders.LoaderBase;
import xmpp.ConnectionHolder;

/**
 * Loader callbacks whose loader does one piece of work on the user's account, logged in first;
 * the result is a Boolean, true when done. Subclasses handle it.
 */
abstract class AccountLoader extends BaseLoaderCallbacks {

    /**
     * Also used on the loader's thread, for the store and the loader.
     */
    protected final Context context;

    AccountLoader(Context context) {
        this.context = context;
    }

    // Runs on the loader's thread; an exception makes the result false.
    protected abstract void work(AbstractXMPPConnection connection, String username)
            throws Exception;

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new LoaderBase(context) {
            @Override
            public Boolean loadInBackground() {
                try {
                    AuthorizationStore authorization = AuthorizationStore.getInstance(context);
                    // The stored token serves as the username both for the connection and for
                    // work.
                    String username = authorization.getToken();
                    // Any exception from getting the connection also makes the result false, and
                    // work is not run.
                    work(ConnectionHolder.getInstance()
                            .getLoggedInConnection(username, authorization.getSecret()), username);
                    return Boolean.TRUE;
                } catch (Exception e) {
                    e.printStackTrace();
                    return Boolean.FALSE;
                }
            }
        };
    }
}
