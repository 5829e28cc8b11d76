package chat.invite;

import android.content.Context;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

import data.store.AvatarCache;

/** Removes the avatar from the user's vCard. */
public abstract class AvatarLoader extends AccountLoader {

    public AvatarLoader(Context context) {
        super(context);
    }

    @Override
    protected void work(AbstractXMPPConnection connection, String username) throws Exception {
        VCardManager manager = VCardManager.getInstanceFor(connection);
        // The whole vCard is loaded and saved back, so only its avatar changes.
        VCard vCard = manager.loadVCard();
        vCard.removeAvatar();
        manager.saveVCard(vCard);

        // Neither the cached profile nor a cropped avatar waiting for upload keeps it.
        AvatarCache cache = AvatarCache.getInstance();
        // getProfile is called only for users already in the cache.
        if (cache.getCachedUsers().contains(username)) {
            cache.getProfile(username).setAvatar(null);
        }
        cache.setImage(null);
    }
}
