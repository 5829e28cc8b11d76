package chat.invite;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.loader.content.Loader;

import java.io.ByteArrayOutputStream;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

import data.store.AuthorizationStore;
import data.store.AvatarCache;
import loaders.BaseLoaderCallbacks;
import loaders.LoaderBase;
import xmpp.ConnectionHolder;

/**
 * Loader callbacks whose loader uploads the user's newly cropped avatar (AvatarCache.getAvatar())
 * as a PNG into the user's vCard; the result is a Boolean, true when saved. Subclasses handle it.
 */
public abstract class StatusLoader extends BaseLoaderCallbacks {

    private final Context context;

    public StatusLoader(Context context) {
        this.context = context;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new LoaderBase(context) {
            @Override
            public Boolean loadInBackground() {
                AvatarCache cache = AvatarCache.getInstance();
                Bitmap avatar = cache.getAvatar();
                if (avatar == null) {
                    return Boolean.TRUE;
                }
                try {
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    avatar.compress(Bitmap.CompressFormat.PNG, 100, png);

                    AuthorizationStore authorization = AuthorizationStore.getInstance(context);
                    String username = authorization.getToken();
                    AbstractXMPPConnection connection = ConnectionHolder.getInstance()
                            .getLoggedInConnection(username, authorization.getSecret());
                    VCardManager manager = VCardManager.getInstanceFor(connection);
                    VCard vCard = manager.loadVCard();
                    vCard.setAvatar(png.toByteArray(), "image/png");
                    manager.saveVCard(vCard);

                    // The cached profile shows the new avatar, which is no longer waiting for upload.
                    if (cache.getCachedUsers().contains(username)) {
                        cache.getProfile(username).setAvatar(avatar);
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
