/*
 * Builds one trie per starting letter and keeps it, filling it on the first request with every
 * word WordDictionary returns for that letter. Later requests for the same letter return the
 * stored node without querying again.
 */
package data.store;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import trie.TrieNode;

public class WordIndex {
    private static WordIndex instance;
    private WordDictionary dictionary;

    private Map nodes;

    private WordIndex(Context context) {
        this.nodes=new HashMap();
        this.dictionary=WordDictionary.getInstance(context);
    }

    public static WordIndex getInstance(Context context) {
        if (instance == null) {
            instance = new WordIndex(context);
        }
        return instance;
    }

    public TrieNode getLetterNode(char letter){
        TrieNode root=(TrieNode) this.nodes.get(Character.valueOf(letter));
        if(root==null){
            root=new TrieNode(letter);
            Set words=(Set) this.dictionary.get(Character.valueOf(letter));
            // A letter with no words still gets an empty node, and that node is stored too, so the
            // empty query is not repeated.
            if(words!=null){
                for (String word : (Set<String>) words) {
                    root.addWord(word);
                }
            }
            this.nodes.put(Character.valueOf(letter), root);
        }
        return root;
    }

}
