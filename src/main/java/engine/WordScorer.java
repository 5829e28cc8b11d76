package engine;

import android.content.Context;

import com.imdev.balda.view.GameBoardView;

import java.util.HashSet;
import java.util.Set;

import data.store.GameRecordStore;
import data.store.MovesStore;
import game.model.Puzzle;

/**
 * Knows the words already on the board: the start word and the words of the moves so far.
 */
public class WordScorer {
    private Set<String> playedWords = new HashSet<>();

    /**
     * The set is filled once, here. Later moves are not known until a new scorer is made.
     */
    public WordScorer(Context context, GameBoardView.BoardState state) {
        playedWords.add(GameRecordStore.getInstance(context).getRecord().getStartWord());
        char[][] board = state.getBoard();
        WordFormatter formatter = new WordFormatter();
        // Each move's word is read off the given board along its chain, so the board must already
        // hold every stored move.
        for (Object item : MovesStore.getInstance(context).getMoves()) {
            Puzzle move = (Puzzle) item;
            playedWords.add(formatter.formatMove(move.getXs(), move.getYs(), board));
        }
    }

    public boolean isAlreadyPlayed(String word) {
        return playedWords.contains(word);
    }
}
