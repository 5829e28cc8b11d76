package player;

import java.util.List;

import game.model.Puzzle;

public class GameOverChecker {

    // The game is over once both players passed in a row.
    public boolean isOver(List moves) {
        int count = moves.size();
        // With fewer than two moves, the game is never over. A pass is a move whose letter is ' '.
        return count >= 2 && isPass(moves.get(count - 1)) && isPass(moves.get(count - 2));
    }

    private boolean isPass(Object move) {
        return ((Puzzle) move).getLetter() == ' ';
    }
}
