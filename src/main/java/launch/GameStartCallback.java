package launch;

import com.imdev.balda.MainActivity;

import app.fragments.GameFragment;
import data.store.GameRecordStore;
import data.store.GameSettingsStore;
import data.store.MoveTimeStore;
import data.store.MovesStore;
import game.model.GameRecord;
import game.model.GameSettings;
import holders.MovesHolder;
import tracking.MoveSeenTracker;

/** Starts a two-device game: stores its record and fresh settings, then shows the game screen. */
public class GameStartCallback {

    /**
     * Used both as the settings' limit and as the first move's remaining time.
     */
    private static final int TIME_LIMIT = 90;

    public void startGame(MainActivity activity, GameRecord record) {
        GameRecordStore.getInstance(activity).setRecord(record);
        // The board is as wide as the start word.
        GameSettingsStore.getInstance(activity)
                .setSettings(new GameSettings(record.getStartWord().length(), TIME_LIMIT, null));
        MoveTimeStore.getInstance(activity).setRemainingTime(TIME_LIMIT);
        // Clears the last game's moves, chat and seen marks before the game screen reads them.
        MovesStore.getInstance(activity).getMoves().clear();
        MovesHolder.getInstance().getMessages().clear();
        MoveSeenTracker.getInstance().clear();
        // Last, so the fragment finds the new record, settings and empty move list.
        activity.showFragment(new GameFragment(), "g");
    }
}
