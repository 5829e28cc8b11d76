/*
 * Sends and receives game summaries as XMPP chat messages over a Smack connection that may be
 * shared. The constructor registers three listeners. Incoming chat messages with a body go through
 * deliver, which rebuilds the summary with the sender's local part and fans it out to the
 * GameEventListeners. Delivery receipts go to the InviteResultListener, and an abnormal close
 * reaches the GameListener on the main thread. An instance keeps receiving from the connection
 * until close removes its listeners.
 */
package chat;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageBuilder;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;

import game.model.GameSummary;
import listener.GameEventListener;
import listener.GameListener;
import messaging.InviteResultListener;

/**
 * A ChatHandler over an XMPP connection: each GameSummary travels as the JSON body of a chat
 * message to its target user at xmpp.example. Every instance registers its own listeners on the
 * connection, so several instances over one connection each deliver to their own listeners.
 */
public class ChatHandlerImpl implements ChatHandler {

    private static final String DOMAIN = "xmpp.example";

    private final AbstractXMPPConnection connection;
    /**
     * Copy-on-write, so deliver can iterate on Smack's thread while other threads add or remove
     * listeners.
     */
    private final List<GameEventListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because callers set these while Smack's threads and the main-thread runnable read
     * them.
     */
    private volatile GameListener gameListener;
    private volatile InviteResultListener resultListener;

    private final StanzaListener messageListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza stanza) {
            // The filter given at registration passes only messages, so the cast holds.
            deliver((Message) stanza);
        }
    };

    private final ReceiptReceivedListener receiptListener = new ReceiptReceivedListener() {
        @Override
        public void onReceiptReceived(Jid from, Jid to, String receiptId, Stanza receipt) {
            // Read once into a local, so a concurrent close cannot turn it null between the check
            // and the call.
            InviteResultListener listener = resultListener;
            if (listener != null) {
                listener.onReceiptReceived(receiptId);
            }
        }
    };

    private final ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void connectionClosedOnError(Exception e) {
            // Listeners touch views, so they hear of the loss on the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    GameListener listener = gameListener;
                    if (listener != null) {
                        listener.onConnectionLost();
                    }
                }
            });
        }
    };

    /** A null connection (the server could not be reached) gives a handler that sends nothing. */
    public ChatHandlerImpl(AbstractXMPPConnection connection) {
        this.connection = connection;
        // Nothing is registered here; send and close skip the connection for the same reason.
        if (connection == null) {
            return;
        }
        DeliveryReceiptManager receiptManager = DeliveryReceiptManager.getInstanceFor(connection);
        // Players are not subscribed to each other, so receipts are sent to anyone who asks.
        receiptManager.setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        receiptManager.addReceiptReceivedListener(receiptListener);
        // A synchronous listener sees the messages one at a time, in the order they came.
        connection.addSyncStanzaListener(messageListener,
                new AndFilter(MessageTypeFilter.NORMAL_OR_CHAT, MessageWithBodiesFilter.INSTANCE));
        connection.addConnectionListener(connectionListener);
    }

    private void deliver(Message message) {
        Jid from = message.getFrom();
        // Messages with no sender, or whose sender has no local part, such as a bare server
        // domain, are dropped.
        Localpart sender = from == null ? null : from.getLocalpartOrNull();
        if (sender == null) {
            return;
        }
        GameSummary received = new GameSummary(message.getBody());
        // The sender name is the from address's local part, whatever the body says; the symbol,
        // board, target and turn status come from the body.
        GameSummary summary = new GameSummary(received.getMySymbol(), received.getMyBoard(),
                sender.toString(), received.getTargetUsername());
        summary.setTurnStatus(received.getTurnStatus());
        for (GameEventListener listener : listeners) {
            listener.onMessageReceived(summary);
        }
    }

    @Override
    public String send(GameSummary summary, boolean requestReceipt) {
        if (connection == null) {
            return null;
        }
        try {
            // entityBareFrom throws on a name that does not form a valid JID, and that failure
            // falls to the outer catch.
            MessageBuilder builder = connection.getStanzaFactory().buildMessageStanza()
                    .to(JidCreate.entityBareFrom(summary.getTargetUsername() + "@" + DOMAIN))
                    .ofType(Message.Type.chat)
                    .setBody(summary.toString());
            if (requestReceipt) {
                DeliveryReceiptRequest.addTo(builder);
            }
            Message message = builder.build();
            // A failed send is only logged, and the stanza id is still returned even though the
            // message may not have gone out.
            try {
                connection.sendStanza(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return message.getStanzaId();
        } catch (Exception e) {
            // Only an unusable target name gets here: nothing was sent.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void addListener(GameEventListener listener) {
        // A duplicate add is ignored, so each listener hears each message once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(GameEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setListener(GameListener listener) {
        gameListener = listener;
    }

    @Override
    public void setResultListener(InviteResultListener listener) {
        resultListener = listener;
    }

    @Override
    public void close() {
        if (connection != null) {
            // Only this instance's own listeners are removed, so other handlers on the same
            // connection keep working.
            connection.removeSyncStanzaListener(messageListener);
            connection.removeConnectionListener(connectionListener);
            DeliveryReceiptManager.getInstanceFor(connection).removeReceiptReceivedListener(receiptListener);
        }
        listeners.clear();
        gameListener = null;
        resultListener = null;
    }
}
