package engine;

import java.util.List;

import board.Cell;

/**
 * Reads words off a board along a chain of cells.
 */
public class WordFormatter {

    // The letters of chain cells from (inclusive) to to (exclusive).
    public String formatChain(List<Cell> chain, int from, int to, char[][] board) {
        StringBuilder word = new StringBuilder();
        // from == to gives "". Both bounds must lie within 0..chain.size().
        for (int i = from; i < to; i++) {
            Cell cell = chain.get(i);
            word.append(board[cell.first][cell.second]);
        }
        return word.toString();
    }

    // A pass has no cells and gives "".
    public String formatMove(List xs, List ys, char[][] board) {
        StringBuilder word = new StringBuilder();
        // xs and ys are parallel lists, each pair an index into board[x][y]. ys must be at least
        // as long as xs.
        for (int i = 0; i < xs.size(); i++) {
            word.append(board[(Integer) xs.get(i)][(Integer) ys.get(i)]);
        }
        return word.toString();
    }
}
