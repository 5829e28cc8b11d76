/*
 * In-game chat panel that lists messages from the shared MovesHolder and sends new ones over the
 * transport the current game uses. onResume picks an XMPP ChatHandlerImpl or the Bluetooth game
 * connection from the saved record's owner and registers this fragment as listener, and onPause
 * unregisters it. Outgoing text becomes a GameSummary tagged "c" with a timestamp; it is sent on
 * one background thread and appended locally at once. Incoming summaries arrive through
 * onMessageReceived and are posted to the main thread, where only those tagged "c" are shown.
 */
package app.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.jxmpp.util.XmppDateTime;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import adapters.BaseAdapter;
import bluetooth.BluetoothGameConnection;
import chat.ChatHandler;
import chat.ChatHandlerImpl;
import data.store.GameRecordStore;
import listener.GameEventListener;
import formatting.MessageFormatter;
import game.model.GameRecord;
import game.model.GameSummary;
import gameplay.GameType;
import holders.BluetoothHolder;
import holders.MovesHolder;
import xmpp.ConnectionHolder;
import res.ColorIds;
import res.LayoutIds;
import res.ViewIds;
import tracking.MoveSeenTracker;
import ui.LayoutListener;
import validation.FieldValidator;

public class ChatFragment extends Fragment
        implements View.OnClickListener, GameEventListener {

    private Activity activity;
    private Handler handler;
    /**
     * Created lazily on the first send and shut down in onDestroy. A single thread keeps sends in
     * the order they were typed.
     */
    private ExecutorService executor;
    private RecyclerView recyclerView;
    /**
     * The target fragment set by whoever opens this chat. It supplies the local player's name,
     * both for sending and for telling own rows from received ones.
     */
    private GameFragment gameFragment;
    private GameRecord record;
    private ChatHandler connection;
    private EditText messageField;

    /**
     * Formats the current time as an XEP-0082 date string and stores it in the summary's
     * turn-status field before the summary is sent.
     */
    private void stampTime(GameSummary summary) {
        Date current = new Date();
        String time = XmppDateTime.formatXEP0082Date(current);
        summary.setTurnStatus(time);
    }

    private void showMessage(GameSummary summary) {
        BaseAdapter adapter = (MessageAdapter) recyclerView.getAdapter();
        // Appends after the last item and scrolls to it, so the newest message stays in view.
        adapter.addItem(summary, adapter.getItemCount());
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

    private void sendAsync(final GameSummary message) {
        if (executor == null) {
            // Sending runs here rather than on the main thread, which keeps network I/O off the
            // UI.
            executor = Executors.newSingleThreadExecutor();
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                connection.send(message, false);
            }
        });
    }

    @Override
    public void onMessageReceived(GameSummary message) {
        // The handler is created on the main thread in onActivityCreated, so posting through it
        // keeps the adapter change on the UI thread, whatever thread delivers the message.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (message.getMySymbol().equals("c")) {
                    showMessage(message);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();
        // The cast requires the target fragment to be a GameFragment.
        gameFragment = (GameFragment) getTargetFragment();
        handler = new Handler();
        record = GameRecordStore.getInstance(activity).getRecord();
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        MovesHolder holder = MovesHolder.getInstance();
        // The adapter wraps the message list held by the MovesHolder singleton rather than a list
        // of its own.
        MessageAdapter adapter =
                new MessageAdapter(holder.getMessages());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_chat, container, false);

        messageField = (EditText) view.findViewById(ViewIds.message_field);
        view.findViewById(ViewIds.send_button).setOnClickListener(this);
        recyclerView = (RecyclerView) view.findViewById(ViewIds.messages_list);

        return view;
    }

    @Override
    public void onClick(View v) {
        String text = messageField.getText().toString().trim();
        if (text.isEmpty()) {
            FieldValidator validator = new FieldValidator(activity);
            validator.markEmpty(messageField);
            return;
        }
        // The field is cleared before sending so the next message can be typed at once.
        messageField.setText("");

        String senderName = gameFragment.getLocalPlayerName();
        // The receiver is the other player. For example, if player one is "A" and the opponent is
        // "B", a local name of "A" sends to "B", and any other local name sends to "A".
        boolean senderIsPlayerOne = record.getPlayerOne().equals(senderName);
        String receiverName = senderIsPlayerOne ? record.getOpponent() : record.getPlayerOne();

        GameSummary summary = new GameSummary("c", text, senderName, receiverName);
        stampTime(summary);
        sendAsync(summary);
        // The message is shown locally right after it is queued, without waiting for the send to
        // finish.
        showMessage(summary);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The connection is chosen in onResume and the listener is removed in onPause, so the two calls must
        // stay paired.
        if (record.getOwner() == GameType.XMPP) {
            ConnectionHolder connectionHolder = ConnectionHolder.getInstance();
            connection = new ChatHandlerImpl(connectionHolder.getConnection());
        } else {
            BluetoothHolder bluetoothHolder = BluetoothHolder.getInstance();
            connection = BluetoothGameConnection.getInstance(bluetoothHolder.getSocket());
        }
        connection.addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        connection.removeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (executor != null) {
            // shutdown lets sends already queued run but accepts no new ones. Nulling the field
            // makes a later sendAsync create a fresh executor.
            executor.shutdown();
            executor = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.getViewTreeObserver()
                .addOnGlobalLayoutListener(new LayoutListener(this));
    }

    private class MessageAdapter
            extends BaseAdapter {

        MessageAdapter(List objects) {
            super(objects);
            setHasStableIds(true);
        }

        /**
         * Fills one row with the text from getMyBoard, the sender from getFriendUsername and the
         * time from MessageFormatter. It then colours the row and records its position in
         * MoveSeenTracker, so a message counts as seen once its row is bound.
         */
        public void bindMessage(MessageViewHolder holder, int position) {
            GameSummary message =
                    (GameSummary) getItem(position);
            holder.messageTextView.setText(message.getMyBoard());
            holder.senderView.setText(message.getFriendUsername());
            MessageFormatter formatter = new MessageFormatter();
            holder.timeView.setText(formatter.formatTime(message));
            highlightRow(holder.itemView, position);
            MoveSeenTracker tracker = MoveSeenTracker.getInstance();
            tracker.markSeen(position);
        }

        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View view = inflater.inflate(LayoutIds.item_chat_message, parent, false);
            return new MessageViewHolder(view);
        }

        // 0 for messages sent by the local player, 1 for received ones.
        @Override
        public int getItemViewType(int position) {
            GameSummary summary = (GameSummary) getItem(position);
            String sender = summary.getFriendUsername();
            String self = gameFragment.getLocalPlayerName();
            return !sender.equals(self) ? 1 : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindMessage((MessageViewHolder) holder, position);
        }

        /**
         * Colours the first child of the row, not the row itself, so the item layout's root must
         * be a ViewGroup with the message cell as child 0.
         */
        private void highlightRow(View row, int position) {
            int type = getItemViewType(position);
            // Received rows stay transparent.
            int color = Color.TRANSPARENT;
            if (type == 0) {
                color = ContextCompat
                        .getColor(activity, ColorIds.own_message_background);
            }
            ViewGroup parent = (ViewGroup) row;
            View cell = parent.getChildAt(0);
            cell.setBackgroundColor(color);
        }
    }

    private static class MessageViewHolder
            extends RecyclerView.ViewHolder {

        /**
         * Looked up once per holder, so binding does no view searches.
         */
        TextView timeView, senderView, messageTextView;

        MessageViewHolder(View itemView) {
            super(itemView);

            senderView = (TextView) itemView.findViewById(ViewIds.sender_view);
            messageTextView = (TextView) itemView.findViewById(ViewIds.message_text_view);
            timeView = (TextView) itemView.findViewById(ViewIds.time_view);
        }
    }
}
