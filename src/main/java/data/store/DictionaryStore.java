/*
 * Looks up dictionary entries for one exact word in the SQLite table dictionaryEntries. Each
 * matching row becomes a WordEntry carrying the word, the positions of its accented letters and
 * its meaning. load overrides a DatabaseHelperBase hook and passes its key, cast to String, on to
 * queryEntries, which runs the query.
 */
package data.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import game.model.WordEntry;
import persistence.DatabaseHelperBase;
import util.Strings;

public class DictionaryStore extends DatabaseHelperBase {
    private static DictionaryStore instance;

    private DictionaryStore(Context context) {
        super(context,new HashMap<>());
    }

    public static DictionaryStore getInstance(Context context) {
        if (instance == null) {
            instance = new DictionaryStore(context);
        }
        return instance;
    }


    @Override
    protected Object load(Object key) {
        return this.queryEntries((String) key);
    }

    protected List queryEntries(String word) {
        SQLiteDatabase database = openHelper.getReadableDatabase();
        String table = "dictionaryEntries";
        String[] columns = {"accentedLettersIndexes", "meaning"};
        String selection = "word = ?";
        // String.valueOf turns a null word into the literal text "null" rather than passing a null
        // argument.
        String[] selectionArgs = {String.valueOf(word)};
        Cursor cursor = database.query(table, columns, selection, selectionArgs, null, null, null);
        // Stays null when no row matches, so callers get null rather than an empty list.
        List wordEntries = null;
        if (cursor.moveToFirst()) {
            wordEntries = new ArrayList();
            int indexesColumn = cursor.getColumnIndex("accentedLettersIndexes");
            int meaningColumn = cursor.getColumnIndex("meaning");
            do {
                String accentedLettersIndexes = cursor.getString(indexesColumn);
                List indexes = new ArrayList();
                // Each piece of the stored index text must parse as a short; anything else makes
                // Short.valueOf throw NumberFormatException.
                for (String rawIndex : Strings.split(accentedLettersIndexes)) {
                    indexes.add(Short.valueOf(rawIndex));
                }
                String meaning = cursor.getString(meaningColumn);
                WordEntry entry = new WordEntry(word, indexes, meaning);
                wordEntries.add(entry);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return wordEntries;
    }


}
