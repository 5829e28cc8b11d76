package persistence;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A store kept as one file of Java object streams in the app's files folder: loaded in the
 * constructor, written by save(). Subclass fields are set by readData during this constructor,
 * so subclasses must not give them initialisers.
 */
public abstract class PreferenceBase {

    // Prefixes storage names with the app's package name.
    protected static class Keys {
        private final String prefix;

        Keys(String prefix) {
            this.prefix = prefix;
        }

        public String qualify(String name) {
            return prefix + "." + name;
        }
    }

    protected final Keys keys;
    private final File file;

    protected PreferenceBase(Context context) {
        // Example: package "com.example" and name "score" give "com.example.score".
        keys = new Keys(context.getPackageName());
        // getStorageName runs before the subclass constructor body, so it must not read subclass
        // fields.
        file = new File(context.getFilesDir(), getStorageName());
        if (file.exists()) {
            // A missing or unreadable file leaves the defaults.
            try (ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(file))) {
                readData(inputStream);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected abstract String getStorageName();

    protected abstract void readData(ObjectInputStream inputStream)
            throws IOException, ClassNotFoundException;

    protected abstract void writeData(ObjectOutputStream outputStream) throws IOException;

    /**
     * Writes into a temporary file first, so a failed write keeps the last saved data.
     */
    public synchronized void save() {
        // Placed next to the target, so the rename stays within one folder.
        File tempFile = new File(file.getPath() + ".tmp");
        try (ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(tempFile))) {
            writeData(outputStream);
        } catch (IOException e) {
            e.printStackTrace();
            tempFile.delete();
            return;
        }
        // When the rename fails, the last saved file stays and this save's data is lost.
        if (!tempFile.renameTo(file)) {
            tempFile.delete();
        }
    }
}
