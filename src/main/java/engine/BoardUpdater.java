package engine;

import java.util.List;

import game.model.Puzzle;

/**
 * Builds boards as board[x][y], ' ' for an empty cell, with the start word in the middle row.
 */
public class BoardUpdater {

    /**
     * The board is square, as wide as the start word, and letter x of the start word goes to (x,
     * size / 2). A 5-letter word fills row 2. A 4-letter word also fills row 2, the higher of the
     * two middle rows. Moves are then replayed in stored order.
     */
    public char[][] buildBoard(String startWord, List moves) {
        int size = startWord.length();
        char[][] board = new char[size][size];
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                board[x][y] = ' ';
            }
            board[x][size / 2] = startWord.charAt(x);
        }
        for (Object move : moves) {
            applyMove(board, (Puzzle) move);
        }
        return board;
    }

    // Puts the move's new letter into the one empty cell of its chain; a pass changes nothing.
    public void applyMove(char[][] board, Puzzle move) {
        List xs = move.getXs();
        List ys = move.getYs();
        for (int i = 0; i < xs.size(); i++) {
            int x = (Integer) xs.get(i);
            int y = (Integer) ys.get(i);
            // Only the first empty cell along the chain is filled. A pass has an empty chain, so
            // the loop never runs.
            if (board[x][y] == ' ') {
                board[x][y] = move.getLetter();
                return;
            }
        }
    }
}
