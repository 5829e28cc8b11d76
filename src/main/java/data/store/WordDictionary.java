/*
 * Fetches every word in dictionaryEntries that starts with a given character and returns them as a
 * sorted set. load overrides a DatabaseHelperBase hook and casts its key to Character. WordIndex
 * reads this class through get to fill its per-letter tries.
 */
package data.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import persistence.DatabaseHelperBase;

public class WordDictionary extends DatabaseHelperBase {

    private static WordDictionary instance;

    private WordDictionary(Context context) {
        super(context,new HashMap<>());
    }

    public static WordDictionary getInstance(Context context) {
        if (instance == null) {
            instance = new WordDictionary(context);
        }
        return instance;
    }
    @Override
    protected Object load(Object key) {
        return queryWordsByPrefix((Character)key);
    }

    protected Set queryWordsByPrefix(Character prefix){
        SQLiteDatabase database = openHelper.getReadableDatabase();
        String table = "dictionaryEntries";
        String[] columns = {"word"};
        String selection = "word LIKE ?";
        // Concatenation builds the pattern, so 'k' gives "k%"; SQLite's LIKE ignores ASCII case by
        // default, so words starting with 'K' match too.
        String[] selectionArgs = {prefix+"%"};
        Cursor cursor = database.query(table, columns, selection, selectionArgs, null, null, null);
        // Null when nothing matches; otherwise a TreeSet, which sorts the words and drops repeats.
        Set retValue=null;
        if (cursor.moveToFirst()) {
            retValue =new TreeSet();
            int wordColumn = cursor.getColumnIndex("word");
            do {
                String word = cursor.getString(wordColumn);
                retValue.add(word);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return retValue;
    }


}
