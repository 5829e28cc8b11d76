/*
 * Plays online games between the app and a scripted opponent on the local server. It covers moves
 * crossing both ways, the opponent leaving, leaving by back presses or through the menu, and
 * in-game chat with its unread badge. Each test enters a game through game(). Messages the app
 * sends are read with next() and the opponent's are injected with send(). The win, loss and rating
 * figures are checked as they change on the server.
 */
package online;

import static org.junit.Assert.*;
import static testing.App.*;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import chat.invite.FriendsFragment;
import game.model.GameSummary;

import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import res.StringIds;
import res.ViewIds;
import testing.Online;
import testing.Play;
import xmpp.ConnectionHolder;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GameTest extends Online {

    private String text(int id) {
        // Searches the activity's whole window rather than one fragment.
        return text(activity.getWindow().getDecorView(), id);
    }

    @Test
    public void movesCrossBothWaysAndTheOpponentLeavingEndsTheGameAndCountsTheWin() throws Exception {
        game();
        int rating = figure("r");
        int wins = figure("V_c");
        // "тон": н goes above the о of "автор", and the chain runs т, о, н.
        Play.put(activity, new int[] {3, 1}, 'н');
        Play.trace(activity, Arrays.asList(new int[] {2, 2}, new int[] {3, 2}, new int[] {3, 1}));
        click(activity, ViewIds.submitButton);
        GameSummary move = next();
        // The traced cells (2,2), (3,2), (3,1) go out as all x values and then all y values: 2,3,3
        // followed by 2,2,1. The three letters score 3.
        assertEquals("m н 2,3,3,2,2,1", move.getMySymbol() + " " + move.getMyBoard());
        assertEquals("3", text(ViewIds.playerOneScore));
        // The reply uses the same form and places т at (4,1) in a four-letter chain. It scores 4
        // and hands the turn back.
        send("m", "т 2,3,4,4,2,2,2,1");
        waitFor(() -> text(ViewIds.playerTwoScore).equals("4"));
        assertEquals('т', Play.board(activity)[4][1]);
        assertTrue(activity.findViewById(ViewIds.submitButton).isEnabled());
        send("l", "");
        waitFor(() -> activity.getString(StringIds.opponentLeft).equals(ShadowToast.getTextOfLatestToast()));
        // The result dialog shows only after the main looper has run four more seconds.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNotNull(fragment(activity, "g_r"));
        // A win adds one to the wins and 3 to the rating.
        waitFor(() -> figure("V_c") == wins + 1 && figure("r") == rating + 3);
    }

    @Test
    public void backTwiceLeavesTellsTheOpponentAndCountsTheLoss() throws Exception {
        game();
        int losses = figure("L_c");
        waitFor(() -> {
            // The first back press only warns, so presses repeat inside the wait until the friends
            // screen is back. The app then sends "l".
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            return top() instanceof FriendsFragment;
        });
        assertEquals("l", next().getMySymbol());
        waitFor(() -> figure("L_c") == losses + 1);
    }

    @Test
    public void leavingThroughTheMenuLeavesNoListenerOnTheConnection() throws Exception {
        game();
        click(activity, ViewIds.menuButton);
        Play.ok();
        waitFor(() -> top() instanceof FriendsFragment);
        // The connection drops later: a game listener left on it would play on a game now gone.
        XMPPConnection connection = ConnectionHolder.getInstance().getConnection();
        AtomicBoolean lost = new AtomicBoolean();
        connection.addConnectionListener(new ConnectionListener() {
            @Override
            public void connectionClosedOnError(Exception e) {
                lost.set(true);
            }
        });
        ((Socket) ReflectionHelpers.getField(connection, "socket")).close();
        // The app's listeners, added before this one, have posted what they heard by now.
        waitFor(lost::get);
        // Idling runs what the app's listeners posted, and the test fails if that throws.
        idle();
    }

    @Test
    public void chatMessagesCrossBothWaysAndTheBadgeCountsTheUnreadUntilTheChatIsOpened() throws Exception {
        game();
        send("c", "привіт");
        send("c", "як справи?");
        View badge = activity.findViewById(ViewIds.unreadBadge);
        waitFor(() -> text(ViewIds.unreadBadge).equals("2") && badge.getVisibility() == View.VISIBLE);
        // The badge is drawn over the raised button, and the chat leaves the game's bars uncovered.
        assertTrue(badge.getZ() > activity.findViewById(ViewIds.chatButton).getZ());
        click(activity, ViewIds.chatButton);
        assertNull(fragment(activity, "p_c").getView().getBackground());
        ViewGroup list = activity.findViewById(ViewIds.messages_list);
        waitFor(() -> list.getChildCount() == 2);
        View second = list.getChildAt(1);
        assertEquals("bob як справи?", text(second, ViewIds.sender_view) + " " + text(second, ViewIds.message_text_view));
        // Message times show as two-digit hours and minutes.
        assertTrue(text(second, ViewIds.time_view).matches("\\d\\d:\\d\\d"));
        EditText field = activity.findViewById(ViewIds.message_field);
        click(activity, ViewIds.send_button);
        // An empty message is refused with the field-empty error, and nothing is sent.
        assertEquals(activity.getString(StringIds.fieldEmpty), field.getError().toString());
        field.setText("добре");
        click(activity, ViewIds.send_button);
        GameSummary sent = next();
        // An outgoing chat message carries the symbol c, the text, the sender and the target, and
        // a non-empty turn status.
        assertEquals("c добре alice bob", sent.getMySymbol() + " " + sent.getMyBoard() + " "
                + sent.getFriendUsername() + " " + sent.getTargetUsername());
        assertFalse(sent.getTurnStatus().isEmpty());
        // The user's own message joins the list as the third row.
        waitFor(() -> list.getChildCount() == 3);
        activity.getSupportFragmentManager().popBackStack();
        // Closing the chat hides the badge, because all messages have now been read.
        waitFor(() -> badge.getVisibility() == View.GONE);
    }
}
