/*
 * Runs two account tests against the local XMPP server that the Online base class uses. In the
 * first, a picked gallery photo is cropped, shown and stored as the avatar in the server's vCard,
 * then removed. In the second, an account is deleted through the leave menu. The leave test
 * deletes an account that later runs need, so the class ends by rerunning the server's start
 * script, which must exit with 0.
 */
package online;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testing.App.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import app.fragments.BluetoothMenuFragment;
import chat.invite.FriendsFragment;
import data.store.AuthorizationStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.jivesoftware.smack.sasl.SASLErrorException;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import res.DrawableIds;
import res.ViewIds;
import testing.Online;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarTest extends Online {

    // Brings carol back after the leave test.
    @AfterClass
    public static void freshServer() throws Exception {
        assertEquals(0, new ProcessBuilder("bash", "xmpp-server/start.sh").inheritIO().start().waitFor());
    }

    private Bitmap shown() {
        // The cast holds only while the avatar view shows a bitmap drawable.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(ViewIds.avatar_image)).getDrawable()).getBitmap();
    }

    private byte[] uploaded() throws Exception {
        // Returns null once the vCard has no avatar.
        return vCard("alice").getAvatar();
    }

    @Test
    public void aGalleryPhotoIsCroppedShownAndUploadedAndRemoveClearsIt() throws Exception {
        bob(false);
        signedIn("alice");
        click(activity, ViewIds.avatar_image);
        // Without an avatar the remove entry is refused while the gallery entry works, and it
        // starts a GET_CONTENT pick for result.
        assertFalse(menu(ViewIds.menu_remove_avatar));
        assertTrue(menu(ViewIds.menu_gallery));
        Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A 60x40 red PNG is served at a content URI and handed back as the pick, which opens the
        // crop fragment tagged "c".
        Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor(() -> fragment(activity, "c") != null && fragment(activity, "c").isResumed());
        click(activity, ViewIds.crop_button);
        waitFor(() -> top() instanceof FriendsFragment && top().isResumed());
        // Cropping keeps a square the size of the shorter side, so 60x40 becomes 40x40.
        assertEquals("40x40", shown().getWidth() + "x" + shown().getHeight());
        waitFor(() -> uploaded() != null);
        Bitmap stored = BitmapFactory.decodeByteArray(uploaded(), 0, uploaded().length);
        // The decoded upload must match the shown bitmap pixel for pixel.
        assertTrue(stored.sameAs(shown()));
        click(activity, ViewIds.avatar_image);
        assertTrue(menu(ViewIds.menu_remove_avatar));
        waitFor(() -> uploaded() == null);
        waitFor(() -> shown().sameAs(((BitmapDrawable) activity.getDrawable(DrawableIds.default_avatar)).getBitmap()));
    }

    @Test
    public void leaveDeletesTheAccountSoItCanNoLongerLogIn() throws Exception {
        signedIn("carol");
        click(activity, ViewIds.name_text);
        assertTrue(menu(ViewIds.menu_leave));
        waitFor(() -> top() instanceof BluetoothMenuFragment);
        // Leaving clears the stored token and deletes the account, so a login with its password
        // now fails in SASL.
        assertNull(AuthorizationStore.getInstance(activity).getToken());
        try {
            login("carol", "carol-pass");
            fail("carol still logs in");
        } catch (SASLErrorException expected) {
        }
    }
}
