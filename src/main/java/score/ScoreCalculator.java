/*
 * Totals both players' points from the stored moves, crediting each move by its player name;
 * points are the move's cell count, so a pass adds nothing.
 */
package score;

import android.content.Context;

import java.util.List;

import board.Cell;
import data.store.GameRecordStore;
import data.store.MovesStore;
import game.model.Puzzle;

/**
 * Each word scores its length; a pass scores nothing.
 */
public class ScoreCalculator {
    private Context context;

    public ScoreCalculator(Context context) {
        this.context = context;
    }

    // Player one's score first, the opponent's second.
    public Cell calculate() {
        String playerOne = GameRecordStore.getInstance(context).getRecord().getPlayerOne();
        List moves = MovesStore.getInstance(context).getMoves();
        int playerOneScore = 0, opponentScore = 0;
        for (Object item : moves) {
            Puzzle move = (Puzzle) item;
            int points = move.getXs().size();
            // Only an exact match with player one's name goes to player one; any other name, null
            // included, counts for the opponent.
            if (playerOne.equals(move.getName())) {
                playerOneScore += points;
            } else {
                opponentScore += points;
            }
        }
        // For example, player one's 4-cell and 3-cell moves and one 5-cell opponent move give
        // Cell(7, 5).
        return new Cell(playerOneScore, opponentScore);
    }
}
