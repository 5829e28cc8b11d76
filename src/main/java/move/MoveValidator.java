/*
 * Answers two questions about a BoardState's char grid, where ' ' marks a blank: whether a letter
 * may go at a cell, with AdjacencyFinder giving the neighbours, and whether no blank remains.
 */
package move;

import com.imdev.balda.view.GameBoardView;

import board.Cell;

public class MoveValidator {
    private AdjacencyFinder adjacencyFinder;

    public MoveValidator(AdjacencyFinder adjacencyFinder) {
        this.adjacencyFinder = adjacencyFinder;
    }

    // A letter goes into an empty cell next to a letter.
    public boolean canPlaceLetter(GameBoardView.BoardState state, int x, int y) {
        char[][] board = state.getBoard();
        // x and y must lie on the board or the array access throws; a filled cell is refused
        // before any neighbour is read.
        if (board[x][y] != ' ') {
            return false;
        }
        for (Cell cell : adjacencyFinder.findAdjacent(x, y)) {
            if (board[cell.first][cell.second] != ' ') {
                return true;
            }
        }
        return false;
    }

    public boolean isBoardFull(GameBoardView.BoardState state) {
        // Returns false at the first blank found, so only a board with no ' ' left reads every
        // cell.
        for (char[] column : state.getBoard()) {
            for (char letter : column) {
                if (letter == ' ') {
                    return false;
                }
            }
        }
        return true;
    }
}
