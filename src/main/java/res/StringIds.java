package res;

import com.imdev.balda.R;

/** Names the aapt-made R.string ids. */
public final class StringIds {
    public static final int avatar_reset_failed = R.string.avatar_reset_failed;
    public static final int avatar_upload_failed = R.string.avatar_upload_failed;
    public static final int botName = R.string.botName;
    public static final int counter_placeholder = R.string.counter_placeholder;
    public static final int defaultOpponentName = R.string.defaultOpponentName;
    public static final int defaultPlayerName = R.string.defaultPlayerName;
    public static final int error_same_name = R.string.error_same_name;
    public static final int gameOver = R.string.gameOver;
    public static final int guestName = R.string.guestName;
    public static final int keyboardLetters = R.string.keyboardLetters;
    public static final int leave_failed = R.string.leave_failed;
    public static final int no_users_message = R.string.no_users_message;
    public static final int opponentLeft = R.string.opponentLeft;
    public static final int opponentTurn = R.string.opponentTurn;
    public static final int playerTurnFormat = R.string.playerTurnFormat;
    public static final int pressBackAgain = R.string.pressBackAgain;
    public static final int tab_invites = R.string.tab_invites;
    public static final int tab_online = R.string.tab_online;
    public static final int wordAlreadyPlayedFormat = R.string.wordAlreadyPlayedFormat;
    public static final int yourTurn = R.string.yourTurn;
}
