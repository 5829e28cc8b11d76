/*
 * Persists a single GameRecord as one serialized object under a name built by keys.qualify,
 * through a lazily created singleton. The record stays null until it is set or read back.
 */
package data.store;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import game.model.GameRecord;
import persistence.PreferenceBase;

public class GameRecordStore extends PreferenceBase {
    private static GameRecordStore instance;
    private GameRecord record;

    private GameRecordStore(Context context) {
        super(context);
    }

    /**
     * Later calls reuse the first instance and ignore the context passed in.
     */
    public static GameRecordStore getInstance(Context context) {
        if (instance == null) {
            instance = new GameRecordStore(context);
        }
        return instance;
    }

    @Override
    protected String getStorageName() {
        return keys.qualify("game");
    }

    @Override
    protected void readData(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        // The stored object must deserialize to a GameRecord, or this cast throws
        // ClassCastException.
        record = (GameRecord) objectInputStream.readObject();
    }

    @Override
    protected void writeData(ObjectOutputStream objectOutputStream) throws IOException {
        objectOutputStream.writeObject(record);
    }


    public GameRecord getRecord() {
        return record;
    }

    public void setRecord(GameRecord record) {
        this.record = record;
    }

}
