package chat.invite;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.Loader;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.iqregister.AccountManager;

import data.store.AuthorizationStore;
import data.store.AvatarCache;
import loaders.BaseLoaderCallbacks;
import loaders.LoaderBase;
import xmpp.ConnectionHolder;

/**
 * Loader callbacks whose loader deletes the user's account on the server and signs the user out;
 * the result is a Boolean, true when the account is gone. Subclasses handle it.
 */
public abstract class LeaveLoader extends BaseLoaderCallbacks {

    private final Context context;

    public LeaveLoader(Context context) {
        this.context = context;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new LoaderBase(context) {
            @Override
            public Boolean loadInBackground() {
                try {
                    AuthorizationStore authorization = AuthorizationStore.getInstance(context);
                    String username = authorization.getToken();
                    AbstractXMPPConnection connection = ConnectionHolder.getInstance()
                            .getLoggedInConnection(username, authorization.getSecret());
                    try {
                        AccountManager.getInstance(connection).deleteAccount();
                    } catch (SmackException.NotConnectedException e) {
                        // The server closes the stream ("Account deleted") as soon as the account
                        // is gone, sometimes before its answer arrives.
                        if (!(e.getCause() instanceof XMPPException.StreamErrorException)) {
                            throw e;
                        }
                    }
                    // The server closes the stream itself; the holder replaces a closed connection.
                    AvatarCache.getInstance().removeProfile(username);
                    authorization.setToken(null);
                    authorization.setSecret(null);
                    return Boolean.TRUE;
                } catch (Exception e) {
                    e.printStackTrace();
                    return Boolean.FALSE;
                }
            }
        };
    }
}
