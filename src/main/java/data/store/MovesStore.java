/*
 * Persists a list of moves as one serialized object in a singleton that starts out with an empty
 * ArrayList. getMoves returns the live list, so callers change it directly. clearInstance drops
 * the singleton, so the next getInstance builds a fresh store.
 */
package data.store;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import persistence.PreferenceBase;

public class MovesStore extends PreferenceBase {
    private static MovesStore instance;
    private List moves;

    private MovesStore(Context context) {
        super(context);
        // Fills the list only if it is still null, so a list already assigned during
        // super(context) is kept.
        if (moves == null) {
            moves = new ArrayList();
        }
    }

    public static MovesStore getInstance(Context context) {
        if (instance == null) {
            instance = new MovesStore(context);
        }
        return instance;
    }

    @Override
    protected String getStorageName() {
        return keys.qualify("moves");
    }

    @Override
    protected void readData(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        moves = (List) objectInputStream.readObject();
    }

    @Override
    protected void writeData(ObjectOutputStream objectOutputStream) throws IOException {
        objectOutputStream.writeObject(moves);
    }


    public void clearInstance() {
        instance = null;
    }



    public List getMoves() {
        return moves;
    }

}
