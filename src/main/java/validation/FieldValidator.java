/*
 * Focuses a text field and sets its error text, either a given message or the app's empty-field
 * string.
 */
package validation;

import android.content.Context;
import android.widget.EditText;

import res.StringIds;

/**
 * Shows input errors on text fields.
 */
public class FieldValidator {
    private final Context context;

    public FieldValidator(Context context) {
        this.context = context;
    }

    public void markEmpty(EditText field) {
        showError(field, context.getString(StringIds.fieldEmpty));
    }

    public void showError(EditText field, String message) {
        // Focusing first makes the error show on this field.
        field.requestFocus();
        field.setError(message);
    }
}
