package trie;

import java.util.HashMap;
import java.util.Map;

/**
 * A trie of the words that start with one letter; this node holds that first letter.
 */
public class TrieNode {
    private char letter;
    private boolean wordEnd;
    private Map<Character, TrieNode> children = new HashMap<>();

    public TrieNode(char letter) {
        this.letter = letter;
    }

    // The word must start with this node's letter.
    public void addWord(String word) {
        TrieNode node = this;
        // Starts at index 1 because this node already stands for the first letter. A one-letter
        // word marks this node itself.
        for (int i = 1; i < word.length(); i++) {
            char c = word.charAt(i);
            TrieNode child = node.children.get(c);
            if (child == null) {
                child = new TrieNode(c);
                node.children.put(c, child);
            }
            node = child;
        }
        node.wordEnd = true;
    }

    /**
     * With whole set, true when the word itself was added; otherwise when some added word starts
     * with it.
     */
    public boolean isValidWord(String word, boolean whole) {
        if (word.isEmpty() || word.charAt(0) != letter) {
            return false;
        }
        TrieNode node = this;
        // Stops once a letter has no child. The node is then null, and the result is false.
        for (int i = 1; i < word.length() && node != null; i++) {
            node = node.children.get(word.charAt(i));
        }
        // Example: with only "cat" added to the 'c' node, "ca" passes as a prefix but not as a
        // whole word.
        return node != null && (node.wordEnd || !whole);
    }
}
