package chat.invite;

import android.content.Context;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.iqregister.AccountManager;

import data.store.AuthorizationStore;
import data.store.AvatarCache;

/** Deletes the user's account on the server and signs the user out. */
public abstract class LeaveLoader extends AccountLoader {

    public LeaveLoader(Context context) {
        super(context);
    }

    @Override
    protected void work(AbstractXMPPConnection connection, String username) throws Exception {
        try {
            AccountManager.getInstance(connection).deleteAccount();
        } catch (SmackException.NotConnectedException e) {
            // The server closes the stream ("Account deleted") as soon as the account is gone,
            // sometimes before its answer arrives.
            if (!(e.getCause() instanceof XMPPException.StreamErrorException)) {
                // Any other lost connection leaves the deletion unconfirmed, so the loader's
                // result is false.
                throw e;
            }
        }
        // The server closes the stream itself; the holder replaces a closed connection.
        AvatarCache.getInstance().removeProfile(username);
        // Reached only when the deletion succeeded or the stream closed because of it. Clearing
        // the token and secret signs the user out.
        AuthorizationStore authorization = AuthorizationStore.getInstance(context);
        authorization.setToken(null);
        authorization.setSecret(null);
    }
}
