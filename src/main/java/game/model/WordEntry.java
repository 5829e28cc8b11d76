/*
 * Immutable result of a dictionary lookup: the word, the positions of its accented letters as
 * Short values, and its meaning. The index list is stored as given.
 */
package game.model;

import java.util.List;

public class WordEntry {
    private String word;
    private List accentIndexes;
    private String meaning;

    public WordEntry(String word, List accentIndexes, String meaning) {
        this.word = word;
        this.accentIndexes = accentIndexes;
        this.meaning = meaning;
    }

    public List getAccentIndexes() {
        return accentIndexes;
    }

    public String getMeaning() {
        return meaning;
    }

    public String getWord() {
        return word;
    }
}
