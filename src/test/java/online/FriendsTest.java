/*
 * Covers the online friends screen against the local server. It checks the occupant list with its
 * counter and the user's own vCard figures, leaving the room on pause, invitations sent, accepted
 * and revoked, a failed connection with retry, a refused login, and logout. Messages the app sends
 * are read in order with next(), and the other side's messages are injected with send(). The
 * compared symbols are used as they stand.
 */
package online;

import static org.junit.Assert.*;
import static testing.App.*;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import androidx.fragment.app.DialogFragment;

import app.fragments.BluetoothMenuFragment;
import data.store.AuthorizationStore;
import data.store.GameRecordStore;
import dialogs.UserProfileDialog;
import game.model.GameRecord;
import game.model.GameSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.RobolectricTestRunner;

import res.ViewIds;
import testing.Online;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends Online {

    private static int tint(View row) {
        // A value of 0 means the row is not tinted, as after an invitation is taken back.
        return ((ColorDrawable) ((ViewGroup) row).getChildAt(0).getBackground()).getColor();
    }

    private void tapInDialog(int id) throws Exception {
        // Waits for the "g_i" dialog to exist, then idles the main looper so the click's effects
        // have run.
        waitFor(() -> fragment(activity, "g_i") != null);
        ((DialogFragment) fragment(activity, "g_i")).getDialog().findViewById(id).performClick();
        idle();
    }

    @Test
    public void connectListsTheOthersWithTheirCountAndTheOwnFiguresFromTheVCard() throws Exception {
        bob(true);
        ViewGroup list = friends();
        View root = top().getView();
        // The counter shows one other occupant, and the user's own name is on top.
        assertEquals("1", text(root, ViewIds.tab_counter));
        assertEquals("alice", text(root, ViewIds.name_text));
        int[] ids = {ViewIds.left_text, ViewIds.top_text, ViewIds.right_text, ViewIds.bottom_text};
        String[] fields = {"r", "V_c", "D_c", "L_c"};
        for (int i = 0; i < 4; i++) {
            // Each of the four side texts shows the vCard field at the same position.
            assertEquals(vCard("alice").getField(fields[i]), text(root, ids[i]));
        }
        waitFor(() -> text(row(list, "bob"), ViewIds.count_text).equals(vCard("bob").getField("r")));
        room.leave();
        // Leaving the room removes the row and drops the counter to 0, and rejoining brings both
        // back.
        waitFor(() -> row(list, "bob") == null && text(root, ViewIds.tab_counter).equals("0"));
        room.join(Resourcepart.from("bob"));
        waitFor(() -> row(list, "bob") != null && text(root, ViewIds.tab_counter).equals("1"));
    }

    @Test
    public void aPauseAfterAConfigurationChangeLeavesTheRoomAndTheResumeJoinsIt() throws Exception {
        bob(true);
        friends();
        // A configuration change just before the pause must not keep the app in the room, and the
        // resume joins it again.
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        controller.pause();
        waitFor(() -> room.getOccupantsCount() == 1);
        controller.resume();
        waitFor(() -> room.getOccupantsCount() == 2);
    }

    @Test
    public void invitationAcceptedOnBothSidesStartsTheGameOnceTheReceiptComes() throws Exception {
        bob(true);
        ViewGroup list = friends();
        row(list, "bob").performClick();
        // The first tap sends an invitation with board "l_p" and tints the row.
        assertEquals("l_p", next().getMyBoard());
        assertNotEquals(0, tint(row(list, "bob")));
        send(null, "c");
        send(null, "r");
        // The other side's "c" and "r" open the dialog, and accepting answers "r". The "g_p" start
        // that follows carries the first player and the five-letter start word, comma-joined, as
        // the new game record holds them.
        tapInDialog(ViewIds.accept_button);
        assertEquals("r", next().getMyBoard());
        GameSummary start = next();
        assertEquals("g_p", start.getMySymbol());
        waitFor(() -> fragment(activity, "g") != null);
        GameRecord game = GameRecordStore.getInstance(activity).getRecord();
        assertEquals(start.getMyBoard(), game.getPlayerOne() + "," + game.getStartWord());
        assertEquals(5, game.getStartWord().length());
    }

    @Test
    public void anInvitationShowsUnderInvitesAndRevokingItClosesTheDialog() throws Exception {
        bob(true);
        ViewGroup list = friends();
        row(list, "bob").performClick();
        // A second tap takes the invitation back with "n_r" and clears the tint.
        row(list, "bob").performClick();
        assertEquals("l_p", next().getMyBoard());
        assertEquals("n_r", next().getMyBoard());
        assertEquals(0, tint(row(list, "bob")));
        send(null, "l_p");
        TabHost tabs = top().getView().findViewById(android.R.id.tabhost);
        View invites = tabs.getTabWidget().getChildTabViewAt(1);
        // An incoming "l_p" is counted under the second tab.
        waitFor(() -> text(invites, ViewIds.tab_counter).equals("1"));
        invites.performClick();
        idle();
        row(tabs.getCurrentView().findViewById(ViewIds.user_list), "bob").performClick();
        assertEquals("c", next().getMyBoard());
        // Opening the invitation sends "c". Revoking it sends "n_r", closes the dialog and sets
        // the counter to 0.
        tapInDialog(ViewIds.revoke_button);
        assertEquals("n_r", next().getMyBoard());
        assertNull(fragment(activity, "g_i"));
        assertEquals("0", text(invites, ViewIds.tab_counter));
    }

    @Test
    public void aFailedConnectionShowsTheEmptyStateWhoseRetryConnects() throws Exception {
        bob(true);
        System.setProperty("xmpp.host", "127.0.0.2");
        open("alice", "alice-pass");
        View empty = top().getView().findViewById(ViewIds.empty_state);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        System.clearProperty("xmpp.host");
        click(activity, ViewIds.retry_button);
        ViewGroup list = top().getView().findViewById(ViewIds.user_list);
        waitFor(() -> row(list, "bob") != null);
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void aRefusedLoginClearsTheAccountShowsTheDialogAndClosesTheScreen() throws Exception {
        open("alice", "wrong");
        waitFor(() -> top() instanceof BluetoothMenuFragment && activity.getSupportFragmentManager()
                .getFragments().stream().anyMatch(f -> f instanceof UserProfileDialog));
        // A wrong password returns to the Bluetooth menu with the profile dialog open and clears
        // both token and secret.
        assertNull(AuthorizationStore.getInstance(activity).getToken());
        assertNull(AuthorizationStore.getInstance(activity).getSecret());
    }

    @Test
    public void logoutClearsTheAccountLeavesTheServerAndClosesTheScreen() throws Exception {
        bob(true);
        friends();
        assertEquals(2, room.getOccupantsCount());
        click(activity, ViewIds.name_text);
        assertTrue(menu(ViewIds.menu_logout));
        assertTrue(top() instanceof BluetoothMenuFragment);
        assertNull(AuthorizationStore.getInstance(activity).getToken());
        assertNull(AuthorizationStore.getInstance(activity).getSecret());
        // Logout also leaves the room, so the occupant count falls back to 1.
        waitFor(() -> room.getOccupantsCount() == 1);
    }
}
