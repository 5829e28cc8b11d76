package board;

import androidx.core.util.Pair;

/**
 * A board cell: first is x (horizontal), second is y (vertical), as in board[x][y].
 */
public class Cell extends Pair<Integer, Integer> {

    public Cell(Integer x, Integer y) {
        // Pair compares first and second, so cells are equal when they have the same x and y.
        super(x, y);
    }
}
