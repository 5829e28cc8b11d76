/*
 * Serializable holder of a name, one character and two lists, with getters that return each field.
 * The full constructor stores the given lists themselves, so later changes to them show through.
 */
package game.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Puzzle implements Serializable {

    private String name;
    private char separator;
    private List letters;
    private List hints;

    public char getLetter() {
        return separator;
    }

    public List getXs() {
        return letters;
    }

    public List getYs() {
        return hints;
    }

    public String getName() {
        return name;
    }

    public Puzzle(String name) {
        // A name-only move is a pass: a space for the letter and empty mutable lists.
        this(name, ' ', new ArrayList(), new ArrayList());
    }

    /**
     * Nothing is checked here, so null lists are accepted and later returned as they are.
     */
    public Puzzle(String name, char letter, List xs, List ys) {
        this.name = name;
        this.separator = letter;
        this.letters = xs;
        this.hints = ys;
    }
}
