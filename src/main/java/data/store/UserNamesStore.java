/*
 * Holds the display names of the local player and the opponent, which are persisted as two
 * serialized strings. It also holds a guest name that writeData never stores and that always comes
 * from string resources. It is a lazily created singleton built from the first context given.
 */
package data.store;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import res.StringIds;
import persistence.PreferenceBase;

public class UserNamesStore extends PreferenceBase {

    private static UserNamesStore instance;
    private String playerName;
    private String opponentName;
    private String guestName;

    private UserNamesStore(Context context) {
        super(context);
        // Defaults apply only if playerName is still null after super(context), so names assigned
        // there are kept; the opponent's default depends on the same check.
        if (playerName == null) {
            playerName = context.getString(StringIds.defaultPlayerName);
            opponentName = context.getString(StringIds.defaultOpponentName);
        }
        // Read on every construction, since the guest name is not part of the saved data.
        guestName = context.getString(StringIds.guestName);
    }

    public static UserNamesStore getInstance(Context context) {
        if (instance == null) {
            instance = new UserNamesStore(context);
        }
        return instance;
    }

    @Override
    protected String getStorageName() {
        return keys.qualify("localUsersNames");
    }

    @Override
    protected void readData(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        // Order must match writeData: the player name first, then the opponent's.
        playerName = (String) objectInputStream.readObject();
        opponentName = (String) objectInputStream.readObject();
    }

    @Override
    protected void writeData(ObjectOutputStream objectOutputStream) throws IOException {
        objectOutputStream.writeObject(playerName);
        objectOutputStream.writeObject(opponentName);
    }

    public String getGuestName() {
        return guestName;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getOpponentName() {
        return opponentName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public void setOpponentName(String opponentName) {
        this.opponentName = opponentName;
    }

}
