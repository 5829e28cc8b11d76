package player;

import android.content.Context;

import data.store.GameRecordStore;
import data.store.MovesStore;
import game.model.GameRecord;

/**
 * Player one moves first, so an even move count is player one's turn.
 */
public class CurrentPlayer {
    private Context context;

    public CurrentPlayer(Context context) {
        this.context = context;
    }

    public String getName() {
        GameRecord record = GameRecordStore.getInstance(context).getRecord();
        int moveCount = MovesStore.getInstance(context).getMoves().size();
        // The count includes passes. 0 moves means player one's turn; 3 moves means the
        // opponent's.
        return moveCount % 2 == 0 ? record.getPlayerOne() : record.getOpponent();
    }
}
