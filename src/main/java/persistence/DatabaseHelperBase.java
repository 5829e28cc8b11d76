package persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Reads the word database, which is filled on its creation from the word list in the assets.
 * All subclasses share one open helper, so the database is created only once.
 */
public abstract class DatabaseHelperBase {

    /**
     * One entry a line: word|accented letter indexes, comma separated|meaning.
     */
    private static final String WORD_LIST = "words.txt";
    /**
     * The file name in the app's database folder. Renaming it creates a new database filled from
     * the word list.
     */
    private static final String DATABASE_NAME = "dictionary.db";
    /**
     * Raising this runs onUpgrade on existing installs, which drops the table and refills it from
     * words.txt.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * One helper per process, guarded by the DatabaseHelperBase class lock.
     */
    private static SQLiteOpenHelper sharedHelper;

    protected SQLiteOpenHelper openHelper;
    private Map cache;

    private static class DictionaryOpenHelper extends SQLiteOpenHelper {
        private Context context;

        DictionaryOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // No key or index, so a word listed twice becomes two rows.
            database.execSQL("CREATE TABLE dictionaryEntries"
                    + " (word TEXT, accentedLettersIndexes TEXT, meaning TEXT)");
            // onCreate runs inside a transaction, so the rows are written at once.
            SQLiteStatement insert = database.compileStatement(
                    "INSERT INTO dictionaryEntries VALUES (?, ?, ?)");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open(WORD_LIST), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // split drops trailing empty strings, so "word|1,2|" gives 2 parts and is
                    // skipped. A meaning containing '|' gives more than 3 parts and is skipped
                    // too.
                    String[] parts = line.split("\\|");
                    if (parts.length == 3) {
                        insert.bindString(1, parts[0]);
                        insert.bindString(2, parts[1]);
                        insert.bindString(3, parts[2]);
                        // One compiled statement serves every line, and each bind overwrites the
                        // last line's values.
                        insert.executeInsert();
                    }
                }
            } catch (IOException e) {
                // Ends the transaction unsuccessfully, so the next open tries again.
                throw new IllegalStateException(e);
            } finally {
                // The statement is closed on success and on failure alike.
                insert.close();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // A new word list replaces the old one.
            database.execSQL("DROP TABLE IF EXISTS dictionaryEntries");
            onCreate(database);
        }
    }

    protected DatabaseHelperBase(Context context, Map cache) {
        this.cache = cache;
        // The class lock keeps two threads from creating two helpers.
        synchronized (DatabaseHelperBase.class) {
            if (sharedHelper == null) {
                // The application context, so the static helper never holds on to an activity.
                sharedHelper = new DictionaryOpenHelper(context.getApplicationContext());
            }
            openHelper = sharedHelper;
        }
    }

    protected abstract Object load(Object key);

    /**
     * Loads a value once and then serves it from the cache; a null value is loaded again.
     */
    public Object get(Object key) {
        // load runs while holding the cache's lock, so loads into the same map run one at a time.
        synchronized (cache) {
            Object value = cache.get(key);
            if (value == null) {
                value = load(key);
                cache.put(key, value);
            }
            return value;
        }
    }
}
