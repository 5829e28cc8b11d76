package chat.invite;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

import data.store.AvatarCache;

/** Uploads the user's newly cropped avatar (AvatarCache.getAvatar()) as a PNG into the vCard. */
public abstract class StatusLoader extends AccountLoader {

    public StatusLoader(Context context) {
        super(context);
    }

    @Override
    protected void work(AbstractXMPPConnection connection, String username) throws Exception {
        AvatarCache cache = AvatarCache.getInstance();
        Bitmap avatar = cache.getAvatar();
        if (avatar == null) {
            // Nothing is waiting, so nothing is uploaded, and the result is still true.
            return;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 is ignored.
        avatar.compress(Bitmap.CompressFormat.PNG, 100, png);
        VCardManager manager = VCardManager.getInstanceFor(connection);
        VCard vCard = manager.loadVCard();
        // The type names the PNG bytes just written.
        vCard.setAvatar(png.toByteArray(), "image/png");
        // The whole vCard is loaded and saved back, so only its avatar changes.
        manager.saveVCard(vCard);

        // The cached profile shows the new avatar, which is no longer waiting for upload.
        if (cache.getCachedUsers().contains(username)) {
            // The profile gets the same bitmap object that the cache held.
            cache.getProfile(username).setAvatar(avatar);
        }
        cache.setImage(null);
    }
}
