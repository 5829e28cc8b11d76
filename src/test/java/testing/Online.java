package testing;

import static testing.App.*;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.imdev.balda.MainActivity;

import data.store.AuthorizationStore;
import game.model.GameSummary;

import java.net.InetAddress;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageBuilder;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.util.XmppDateTime;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import res.ViewIds;
import xmpp.ConnectionHolder;

/**
 * Shared set-up of the online tests against the XMPP server on this machine: the app signed in,
 * and bob played by a plain Smack client that speaks the app's messages to alice.
 */
@Config(shadows = {Online.RealTabHost.class, Online.RealTabSpec.class})
public abstract class Online {
    // Robolectric's TabHost shadow never puts tab contents on the screen: the real widget runs.
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // Like RealTabHost, this empty shadow lets the real TabSpec run.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected XMPPTCPConnection bob;
    protected MultiUserChat room;
    // Smack's listener thread adds while the test thread polls, hence a concurrent queue.
    protected final Queue<GameSummary> inbox = new ConcurrentLinkedQueue<>();

    @Before
    public void newProcess() throws Exception {
        App.newProcess();
    }

    @After
    public void disconnect() {
        if (bob != null) {
            bob.disconnect();
        }
        // The app's own connection is closed too, and the host property is cleared so neither
        // carries into the next test.
        ConnectionHolder.getInstance().disconnect();
        System.clearProperty("xmpp.host");
    }

    public static XMPPTCPConnection login(String user, String password) throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain("xmpp.example").setHostAddress(InetAddress.getByName("127.0.0.1"))
                .setPort(5222).setSecurityMode(SecurityMode.disabled).build());
        c.connect().login(user, password);
        return c;
    }

    /** Bob logs in, answers receipts, keeps the bodies he gets, and joins the room if asked. */
    protected void bob(boolean join) throws Exception {
        bob = login("bob", "bob-pass");
        // Bob answers every receipt request, as a real client does for the app's "g_p" bodies.
        DeliveryReceiptManager.getInstanceFor(bob)
                .setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        // The filter passes only messages with bodies, so the cast to Message holds.
        bob.addSyncStanzaListener(s -> inbox.add(new GameSummary(((Message) s).getBody())),
                MessageWithBodiesFilter.INSTANCE);
        room = MultiUserChatManager.getInstanceFor(bob)
                .getMultiUserChat(JidCreate.entityBareFrom("invitations@conference.xmpp.example"));
        // Only game() joins the room; other tests can leave bob outside it.
        if (join) {
            room.join(Resourcepart.from("bob"));
        }
    }

    /** Bob sends alice a body as the app does: "c" carries the time, "g_p" asks a receipt. */
    protected void send(String symbol, String body) throws Exception {
        GameSummary g = new GameSummary(symbol, body, "bob", "alice");
        if ("c".equals(symbol)) {
            // The time goes in the XEP-0082 format that XmppDateTime writes.
            g.setTurnStatus(XmppDateTime.formatXEP0082Date(new Date()));
        }
        MessageBuilder m = bob.getStanzaFactory().buildMessageStanza().ofType(Message.Type.chat)
                .to(JidCreate.entityBareFrom("alice@xmpp.example")).setBody(g.toString());
        if ("g_p".equals(symbol)) {
            // The receipt request must be added before build().
            DeliveryReceiptRequest.addTo(m);
        }
        bob.sendStanza(m.build());
    }

    /** The next body bob got; the app runs meanwhile. */
    protected GameSummary next() throws Exception {
        // Only this thread polls, so poll() after a non-empty check never gives null. Nothing
        // arriving within 20 seconds fails the test.
        waitFor(() -> !inbox.isEmpty());
        return inbox.poll();
    }

    protected VCard vCard(String user) throws Exception {
        return VCardManager.getInstanceFor(bob).loadVCard(JidCreate.entityBareFrom(user + "@xmpp.example"));
    }

    protected int figure(String name) throws Exception {
        // A missing or non-numeric field throws NumberFormatException.
        return Integer.parseInt(vCard("alice").getField(name));
    }

    /** Signs in as a signed-in user is, and taps Online on the entry menu. */
    protected void open(String user, String password) throws Exception {
        AuthorizationStore store = AuthorizationStore.getInstance(RuntimeEnvironment.getApplication());
        // The credentials are stored before start(), so the app comes up already signed in.
        store.setToken(user);
        store.setSecret(password);
        controller = start();
        activity = controller.get();
        click(activity, ViewIds.online_button);
    }

    /** Opens the online screen and waits for the user's figures in the header. */
    protected void signedIn(String user) throws Exception {
        open(user, user + "-pass");
        View root = top().getView();
        // The header holds digits only once the user's figures have loaded.
        waitFor(() -> text(root, ViewIds.bottom_text).matches("\\d+"));
    }

    /** Opens the online screen as alice and waits for bob's row; gives the online list. */
    protected ViewGroup friends() throws Exception {
        signedIn("alice");
        ViewGroup list = top().getView().findViewById(ViewIds.user_list);
        // row() gives null until bob's row is on the list.
        waitFor(() -> row(list, "bob") != null);
        return list;
    }

    /** Bob starts a game on alice's online screen: alice first, start word "автор". */
    protected void game() throws Exception {
        bob(true);
        friends();
        // A "g_p" body starts the game and asks for a receipt. The app answers by showing the
        // fragment tagged "g".
        send("g_p", "alice,автор");
        waitFor(() -> fragment(activity, "g") != null && fragment(activity, "g").isResumed());
    }

    protected Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(ViewIds.fragmentContainer);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static View row(ViewGroup list, String user) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row must hold a name_text TextView, or this throws.
            if (text(list.getChildAt(i), ViewIds.name_text).equals(user)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps an item of the popup menu now showing; false when it is not there. */
    protected static boolean menu(int id) {
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        // The popup is taken to be the last window added. If that window holds no ListView, list()
        // gives null and this throws.
        ListView list = list(roots.get(roots.size() - 1));
        for (int i = 0; i < list.getCount(); i++) {
            if (((MenuItem) list.getItemAtPosition(i)).getItemId() == id) {
                // getChildAt(i) is the row of position i only while the list shows its items from
                // the first one.
                list.performItemClick(list.getChildAt(i), i, 0);
                idle();
                return true;
            }
        }
        return false;
    }

    private static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // This is a depth-first search. The loop condition stops at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
