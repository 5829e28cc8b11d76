package util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Strings {

    // Null or empty gives an empty list, the inverse of joining an empty list.
    public static List<String> split(String value) {
        if (value == null || value.isEmpty()) {
            return new ArrayList<>();
        }
        // Limit -1 keeps trailing empty fields, so "a,," gives three items and undoes join. The
        // ArrayList copy can change size.
        return new ArrayList<>(Arrays.asList(value.split(",", -1)));
    }

    /**
     * Null elements are written as "null", and values holding commas do not split back the same.
     */
    public static String join(List<?> values) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(values.get(i));
        }
        return builder.toString();
    }

    // One letter a line, for texts shown in a narrow column.
    public static String toVertical(String value) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            if (i > 0) {
                builder.append('\n');
            }
            builder.append(value.charAt(i));
        }
        return builder.toString();
    }
}
