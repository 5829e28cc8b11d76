/*
 * Looks up the word from argument "w" in the dictionary store and lists each entry with its stress
 * marks and meaning. If the word has no entries, a no-meaning text is shown instead. If the target
 * implements OnShowListener, it is told when the dialog appears.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.List;

import data.store.DictionaryStore;
import game.model.WordEntry;
import res.StringIds;

/**
 * The word in argument "w" with its stress marks and meanings; the target hears when it is shown.
 */
public class WordDetailDialog extends DialogFragment {

    // Puts an acute accent after each stressed letter.
    private static String markStress(WordEntry entry) {
        String word = entry.getWord();
        // The accent list holds Short values, given the cast used in the check below.
        List accents = entry.getAccentIndexes();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < word.length(); i++) {
            text.append(word.charAt(i));
            // The index is cast to short because contains uses equals, and an Integer never equals
            // a Short. For example, index 1 in "okno" puts the combining accent after the k.
            if (accents.contains((short) i)) {
                text.append('\u0301');
            }
        }
        return text.toString();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The word is lowercased for the lookup, and the title shows it in upper case.
        String word = requireArguments().getString("w").toLowerCase();
        List entries = (List) DictionaryStore.getInstance(requireActivity()).get(word);

        StringBuilder text = new StringBuilder();
        // A null result from the store means the word is unknown, so a fixed no-meaning text is
        // used.
        if (entries == null) {
            text.append(getString(StringIds.noMeaning));
        } else {
            for (Object item : entries) {
                WordEntry entry = (WordEntry) item;
                // Entries are separated by a blank line, with none before the first.
                if (text.length() > 0) {
                    text.append("\n\n");
                }
                // Each entry reads as the stressed word, an em dash, then its meaning.
                text.append(markStress(entry)).append(" \u2014 ").append(entry.getMeaning());
            }
        }

        AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setTitle(word.toUpperCase())
                .setMessage(text)
                .setPositiveButton(StringIds.dialogOk, null)
                .create();

        // The show listener is attached only when the target implements it.
        Fragment target = getTargetFragment();
        if (target instanceof DialogInterface.OnShowListener) {
            dialog.setOnShowListener((DialogInterface.OnShowListener) target);
        }
        return dialog;
    }
}
