package util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Locale;

import persistence.DatabaseHelperBase;

/**
 * Picks random dictionary words for a new game's start word, and formats the turn timer.
 */
public class TimeFormatter extends DatabaseHelperBase {

    public TimeFormatter(Context context) {
        super(context, new HashMap<>());
    }

    /**
     * A random word of the given length, or null when the dictionary has none.
     */
    public String getWord(int length) {
        return (String) load(length);
    }

    @Override
    protected Object load(Object key) {
        SQLiteDatabase database = openHelper.getReadableDatabase();
        // The argument is bound as text, so it is cast to compare with length()'s integer.
        Cursor cursor = database.rawQuery("SELECT word FROM dictionaryEntries"
                        + " WHERE length(word) = CAST(? AS INTEGER) ORDER BY RANDOM() LIMIT 1",
                new String[]{String.valueOf(key)});
        String word = null;
        if (cursor.moveToFirst()) {
            word = cursor.getString(0);
        }
        // Closed whether or not a row was found.
        cursor.close();
        return word;
    }

    // Seconds as "m:ss"; a negative time shows as zero.
    public static String format(int seconds) {
        int time = Math.max(seconds, 0);
        // Example: 125 gives "2:05". Minutes are not capped, so 3600 gives "60:00". Locale.US
        // keeps ASCII digits.
        return String.format(Locale.US, "%d:%02d", time / 60, time % 60);
    }
}
