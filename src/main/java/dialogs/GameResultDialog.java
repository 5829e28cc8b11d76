/*
 * Builds the end-of-game message. If the opponent left, that is shown; otherwise the scores are
 * computed and the message names a draw or the winner. The single button calls onGameCancelled on
 * the target, and the dialog cannot be dismissed any other way.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import board.Cell;
import data.store.GameRecordStore;
import game.model.GameRecord;
import res.StringIds;
import score.ScoreCalculator;

/**
 * Final result: the winner by score, or that the opponent left ("r_l"); its button ends the game.
 */
public class GameResultDialog extends DialogFragment {

    public interface GameResultListener {
        void onGameCancelled();
    }

    private String getResultText(Context context) {
        Bundle args = getArguments();
        // With "r_l" set, scoring is skipped entirely.
        if (args != null && args.getBoolean("r_l")) {
            return getString(StringIds.opponentLeft);
        }

        Cell scores = new ScoreCalculator(context).calculate();
        int one = scores.first, two = scores.second;
        // Equal scores, for example 12 and 12, produce the draw message with both numbers.
        if (one == two) {
            return getString(StringIds.drawFormat, one, two);
        }
        GameRecord record = GameRecordStore.getInstance(context).getRecord();
        // The first score belongs to player one: 15 against 9 names player one, while 9 against 15
        // names the opponent.
        String winner = one > two ? record.getPlayerOne() : record.getOpponent();
        return getString(StringIds.winnerFormat, winner, one, two);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Making the fragment non-cancelable blocks back and outside taps, so only the button can
        // close the dialog.
        setCancelable(false);
        Context context = requireActivity();
        return new AlertDialog.Builder(context)
                .setTitle(StringIds.gameOver)
                .setMessage(getResultText(context))
                .setCancelable(false)
                .setPositiveButton(StringIds.finishGame, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((GameResultListener) getTargetFragment()).onGameCancelled();
                    }
                })
                .create();
    }
}
