/*
 * Pairs a player's name with an avatar bitmap and the Rect bounds that AvatarCache reads from the
 * player's vCard. The name and bounds are fixed at construction, while the avatar can be replaced
 * later and may be null.
 */
package game.model;

import android.graphics.Bitmap;

public class PlayerProfile {
    private String name;
    private Bitmap avatar;
    private Rect bounds;

    public PlayerProfile(String name, Bitmap avatar, Rect bounds) {
        this.name = name;
        this.avatar = avatar;
        this.bounds = bounds;
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    public Rect getBounds() {
        return bounds;
    }

    public String getName() {
        return name;
    }

    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }
}
