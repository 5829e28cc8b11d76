/*
 * Lists a cell's orthogonal neighbours on a square board whose side is read once from the
 * settings; MoveValidator uses it to see whether a blank cell touches a letter.
 */
package move;

import java.util.ArrayList;
import java.util.List;

import board.Cell;
import game.model.GameSettings;

public class AdjacencyFinder {
    private int boardSize;

    public AdjacencyFinder(GameSettings settings) {
        boardSize = settings.getBoardSize();
    }

    // The orthogonal neighbours that lie on the board.
    public List<Cell> findAdjacent(int x, int y) {
        // Neighbours come in the order x-1, x+1, y-1, y+1, and corner (0,0) gives only (1,0) and
        // (0,1).
        List<Cell> cells = new ArrayList<>();
        if (x > 0) {
            cells.add(new Cell(x - 1, y));
        }
        if (x < boardSize - 1) {
            cells.add(new Cell(x + 1, y));
        }
        if (y > 0) {
            cells.add(new Cell(x, y - 1));
        }
        if (y < boardSize - 1) {
            cells.add(new Cell(x, y + 1));
        }
        return cells;
    }
}
