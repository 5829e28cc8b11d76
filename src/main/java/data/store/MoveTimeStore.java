/*
 * Persists the remaining move time as a raw int rather than as an object, through the
 * PreferenceBase hooks, in a lazily created singleton. Before anything is set or read, the field
 * holds Java's default of 0.
 */
package data.store;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import persistence.PreferenceBase;

public class MoveTimeStore extends PreferenceBase {
    private static MoveTimeStore instance;
    private int remainingTime;

    private MoveTimeStore(Context context) {
        super(context);
    }

    public static MoveTimeStore getInstance(Context context) {
        if (instance == null) {
            instance = new MoveTimeStore(context);
        }
        return instance;
    }

    @Override
    protected String getStorageName() {
        return keys.qualify("moveLeftTime");
    }

    @Override
    protected void readData(ObjectInputStream objectInputStream) throws IOException {
        // readInt must pair with the writeInt below; reading this data with readObject would fail.
        remainingTime = objectInputStream.readInt();
    }

    @Override
    protected void writeData(ObjectOutputStream objectOutputStream) throws IOException {
        objectOutputStream.writeInt(remainingTime);
    }


    public int getRemainingTime() {
        return remainingTime;
    }


    public void setRemainingTime(int remainingTime) {
        this.remainingTime = remainingTime;
    }
}
