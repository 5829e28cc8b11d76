/*
 * Persists the chosen GameSettings as one serialized object under a qualified storage name,
 * through a lazily created singleton whose settings stay null until they are set or read back.
 * writeData can stream the settings because GameSettings is Serializable.
 */
package data.store;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import game.model.GameSettings;
import persistence.PreferenceBase;

public class GameSettingsStore extends PreferenceBase {
    private static GameSettingsStore instance;
    private GameSettings settings;

    private GameSettingsStore(Context context) {
        super(context);
    }

    /**
     * The first call's context builds the one instance; contexts passed on later calls are
     * ignored.
     */
    public static GameSettingsStore getInstance(Context context) {
        if (instance == null) {
            instance = new GameSettingsStore(context);
        }
        return instance;
    }

    @Override
    protected String getStorageName() {
        return keys.qualify("gameParameters");
    }

    @Override
    protected void readData(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        // A stored object of any other class makes this cast throw ClassCastException.
        settings = (GameSettings) objectInputStream.readObject();
    }

    @Override
    protected void writeData(ObjectOutputStream objectOutputStream) throws IOException {
        objectOutputStream.writeObject(settings);
    }


    public GameSettings getSettings() {
        return settings;
    }

    public void setSettings(GameSettings settings) {
        this.settings = settings;
    }
}
