package game.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Letters and hints are raw lists, so they must hold serializable elements for this class to
 * serialize.
 */
public class Puzzle implements Serializable {

    private String name;
    private char separator;
    private List letters;
    private List hints;

    public char getSeparator() {
        return separator;
    }

    public List getLetters() {
        return letters;
    }

    public List getHints() {
        return hints;
    }

    public String getName() {
        return name;
    }

    public Puzzle(String name) {
        // A name-only puzzle starts with a space separator and empty mutable lists.
        this(name, ' ', new ArrayList(), new ArrayList());
    }

    public Puzzle(String name, char separator, List letters, List hints) {
        this.name = name;
        this.separator = separator;
        this.letters = letters;
        this.hints = hints;
    }
}
