/*
 * Fetches other players' profiles and keeps them in memory; each profile is built from the avatar
 * image and bounding rectangle in that player's vCard, loaded over the shared XMPP connection.
 * getProfile checks the username-keyed map first and loads, decodes and stores a vCard only on a
 * miss. putProfile and removeProfile edit the same map directly. The class also holds one bitmap
 * of the user's own that is kept apart from the map.
 */
package data.store;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

import events.EventBus;
import game.model.PlayerProfile;
import game.model.Rect;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;
import xmpp.ConnectionHolder;

public class AvatarCache {

    private static AvatarCache instance;
    private Map avatars;
    private Bitmap avatar;

    private AvatarCache(){
        this.avatars=new HashMap();
        EventBus.getInstance().register(this);
    }

    private Bitmap decodeAvatar(VCard vCard){
        Bitmap bitmap=null;
        byte[] encodedAvatar=vCard.getAvatar();
        // A vCard with no photo yields a null bitmap rather than an error, so a profile can carry
        // no avatar.
        if(encodedAvatar!=null){
            bitmap = BitmapFactory.decodeByteArray(encodedAvatar, 0, encodedAvatar.length);
        }
        return bitmap;
    }

    // Bounds are kept in custom vCard fields.
    private Rect parseBounds(VCard vCard){
        // Integer.parseInt throws NumberFormatException on a missing or non-numeric field;
        // getProfile catches it, so one bad field means no profile.
        int left=Integer.parseInt(vCard.getField("r"));
        int top=Integer.parseInt(vCard.getField("V_c"));
        int right=Integer.parseInt(vCard.getField("D_c"));
        int bottom=Integer.parseInt(vCard.getField("L_c"));
        Rect bounds=new Rect(left,top,right,bottom);
        return bounds;
    }

    public static AvatarCache getInstance() {
        if (instance == null) {
            instance = new AvatarCache();
        }
        return instance;
    }

    private VCard loadVCard(String username) throws Exception {
        XMPPConnection connection = ConnectionHolder.getInstance().getConnection();
        VCardManager manager = VCardManager.getInstanceFor(connection);
        // The vCard address is the bare JID of the username at the server's domain.
        return manager.loadVCard(JidCreate.entityBareFrom(Localpart.from(username), JidCreate.domainBareFrom("xmpp.example")));
    }


    public PlayerProfile getProfile(String username){
        PlayerProfile profile=(PlayerProfile) this.avatars.get(username);
        if(profile==null){
            try{
                VCard vCard=loadVCard(username);
                profile=new PlayerProfile(username,decodeAvatar(vCard),parseBounds(vCard));
                this.avatars.put(username, profile);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return profile;
    }

    public Collection getCachedUsers(){
        // Returns the map's live key view, so it reflects later additions and removals.
        return this.avatars.keySet();
    }

    public void removeProfile(String username){
        this.avatars.remove(username);
    }
    // The user's newly cropped avatar, kept until it is uploaded.
    public Bitmap getAvatar() {
        return avatar;
    }

    public void setImage(Bitmap avatar) {
        this.avatar = avatar;
    }

    public void putProfile(String username,PlayerProfile profile){
        this.avatars.put(username,profile);
    }
}
