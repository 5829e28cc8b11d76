/*
 * Collects the R.string ids the code reads, and each field keeps its resource's own name, whether
 * snake_case or camelCase; the ids hold no text, which a Context's getString resolves for the
 * current locale.
 */
package res;

import com.imdev.balda.R;

/** Names the aapt-made R.string ids. */
public final class StringIds {
    /**
     * A field is needed only for a string the code looks up; adding one also needs the string
     * resource, or R.string lacks the name and the build fails.
     */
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
    /**
     * The alphabetical run starts again from dialogOk; nothing depends on field order, because
     * aapt fixes each value.
     */
    public static final int dialogOk = R.string.dialogOk;
    public static final int drawFormat = R.string.drawFormat;
    public static final int exitNo = R.string.exitNo;
    public static final int exitQuestion = R.string.exitQuestion;
    public static final int exitYes = R.string.exitYes;
    public static final int fieldEmpty = R.string.fieldEmpty;
    public static final int finishGame = R.string.finishGame;
    public static final int invalidWordFormat = R.string.invalidWordFormat;
    public static final int noMeaning = R.string.noMeaning;
    public static final int winnerFormat = R.string.winnerFormat;
    /**
     * The bluetooth_ ids sit together, as do invite_, login_refused_ and no_connection_ below; a
     * renamed resource must be renamed here too, while renaming a field leaves the resource as it
     * is.
     */
    public static final int bluetooth_permission_title = R.string.bluetooth_permission_title;
    public static final int bluetooth_permission_message = R.string.bluetooth_permission_message;
    public static final int bluetooth_continue = R.string.bluetooth_continue;
    public static final int bluetooth_cancel = R.string.bluetooth_cancel;
    public static final int bluetooth_game_title = R.string.bluetooth_game_title;
    public static final int bluetooth_waiting = R.string.bluetooth_waiting;
    public static final int bluetooth_no_devices = R.string.bluetooth_no_devices;
    public static final int bluetooth_connecting = R.string.bluetooth_connecting;
    public static final int bluetooth_connect_failed = R.string.bluetooth_connect_failed;
    public static final int bluetooth_listen_failed = R.string.bluetooth_listen_failed;
    public static final int invite_other_ready = R.string.invite_other_ready;
    public static final int invite_title = R.string.invite_title;
    public static final int invite_waiting = R.string.invite_waiting;
    /**
     * The login_refused_ ids come as a title, a message and a user entry; removing any of those
     * resources breaks this class even when nothing else uses it.
     */
    public static final int login_refused_message = R.string.login_refused_message;
    public static final int login_refused_title = R.string.login_refused_title;
    public static final int login_refused_user = R.string.login_refused_user;
    public static final int no_connection_message = R.string.no_connection_message;
    public static final int no_connection_title = R.string.no_connection_title;
    public static final int online_ok = R.string.online_ok;
}
