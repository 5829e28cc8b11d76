package chat.invite;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.Loader;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

import data.store.AuthorizationStore;
import data.store.AvatarCache;
import loaders.BaseLoaderCallbacks;
import loaders.LoaderBase;
import xmpp.ConnectionHolder;

/**
 * Loader callbacks whose loader removes the avatar from the user's vCard; the result is a Boolean,
 * true when saved. Subclasses handle it.
 */
public abstract class AvatarLoader extends BaseLoaderCallbacks {

    private final Context context;

    public AvatarLoader(Context context) {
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
                    VCardManager manager = VCardManager.getInstanceFor(connection);
                    VCard vCard = manager.loadVCard();
                    vCard.removeAvatar();
                    manager.saveVCard(vCard);

                    // Neither the cached profile nor a cropped avatar waiting for upload keeps it.
                    AvatarCache cache = AvatarCache.getInstance();
                    if (cache.getCachedUsers().contains(username)) {
                        cache.getProfile(username).setAvatar(null);
                    }
                    cache.setImage(null);
                    return Boolean.TRUE;
                } catch (Exception e) {
                    e.printStackTrace();
                    return Boolean.FALSE;
                }
            }
        };
    }
}
