/*
 * Robolectric tests of the Bluetooth game. listen grants the permissions, clicks the Bluetooth
 * button, answers the discoverable request and takes the listening socket from PermissionDialog.
 * connect has a remote device connect to it and keeps the socket's input feeder and output sink.
 * The tests then write lines as the other device through the feeder and read what this device
 * sends from the sink. They cover refused permissions, moves, chat, the other side leaving, a drop
 * before the start word and connecting to a bonded device.
 */
package app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.imdev.balda.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import data.store.GameRecordStore;
import dialogs.GameResultDialog;
import dialogs.PermissionDialog;
import game.model.GameRecord;
import game.model.GameSummary;
import gameplay.GameType;
import helpers.PermissionChecker;
import holders.BluetoothHolder;
import res.StringIds;
import res.ViewIds;
import testing.App;
import testing.Play;

/** The Bluetooth game on Robolectric's adapter; the other device is played through the socket. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothGameTest {
    /**
     * A fixed address, so the bonded-device test can compare the listed item and the recorded
     * opponent with it.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The permissions the app's checker asks for, granted together in listen.
     */
    private static final String[] PERMISSIONS = new PermissionChecker().getPermissions();
    private MainActivity a;
    private BluetoothServerSocket server;
    private BluetoothSocket socket;
    private OutputStream feeder;
    private InputStream sink;

    @Before
    public void setUp() throws Exception {
        // Each test starts a fresh process and activity.
        App.newProcess();
        // The local device name, expected as "Я" in the records and messages below.
        BluetoothAdapter.getDefaultAdapter().setName("Я");
        a = App.start().get();
    }

    /**
     * Gives the first fragment of the given type in the activity's fragment manager, or null.
     */
    private <T> T find(Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    // Granted: the entry menu's button, the system's discoverable request, then PermissionDialog.
    private void listen() {
        shadowOf(a.getApplication()).grantPermissions(PERMISSIONS);
        App.click(a, ViewIds.bluetooth_button);
        ShadowActivity shadow = shadowOf(a);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
        // For a discoverable request the result code is the granted duration in seconds, here 120.
        shadow.receiveResult(request, 120, null);
        App.idle();
        // Robolectric keeps no handle on a listening socket; the dialog's list holds it.
        server = (BluetoothServerSocket) ((List<?>) ReflectionHelpers.getField(
                find(PermissionDialog.class), "openSockets")).get(0);
    }

    // The other device, whose name this one does not know (null).
    private void connect() {
        // deviceConnected makes the server's accept hand the app a socket to this remote device.
        socket = shadowOf(server).deviceConnected(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
        // Bytes written to the feeder are what the app reads; the sink collects what the app
        // writes.
        feeder = shadowOf(socket).getInputStreamFeeder();
        sink = shadowOf(socket).getOutputStreamSink();
    }

    private void awaitGame() throws Exception {
        // The game fragment is tagged "g"; requiring it to be resumed waits for it to start, not
        // just to be added.
        App.waitFor(() -> App.fragment(a, "g") != null && App.fragment(a, "g").isResumed());
    }

    // The other device connects and tells the start word and its name.
    private void startGame() throws Exception {
        listen();
        connect();
        // The first line gives the start word, then the other device's name.
        write("банан Друг\n");
        awaitGame();
    }

    private void write(String text) throws IOException {
        feeder.write(text.getBytes(UTF_8));
        feeder.flush();
    }

    // A pipe refuses writes ("Read end dead") from the dialog's reader's end until the game reads.
    private void send(String type, String body) throws Exception {
        // Messages are GameSummary lines ended by a newline, like the start line.
        String line = new GameSummary(type, body, "Друг", "Я") + "\n";
        App.waitFor(() -> {
            try {
                write(line);
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    private String received() throws Exception {
        // Waits until the app has written something, then reads all of it; trim drops the trailing
        // newline.
        App.waitFor(() -> sink.available() > 0);
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes, UTF_8).trim();
    }

    @Test
    public void refusedPermissionStopsAtTheExplanation() {
        // No permissions are granted here, so the click leads to the explanation, which Play.ok
        // dismisses.
        App.click(a, ViewIds.bluetooth_button);
        Play.ok();
        ShadowActivity shadow = shadowOf(a);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadow.getNextStartedActivityForResult().intent.getAction());
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        // -1 is PackageManager.PERMISSION_DENIED, given for each of the three results.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {-1, -1, -1});
        App.idle();
        // A refusal starts no further activity, such as the discoverable request, and leaves no
        // PermissionDialog.
        assertNull(shadow.getNextStartedActivityForResult());
        assertNull(find(PermissionDialog.class));
    }

    @Test
    public void movesCrossTheSocketAndLeavingClosesIt() throws Exception {
        startGame();
        GameRecord record = GameRecordStore.getInstance(a).getRecord();
        assertEquals(GameType.BLUETOOTH, record.getOwner());
        assertEquals("Друг", record.getPlayerOne());
        assertEquals("Я", record.getOpponent());
        // The start word's first letter lies at (0, 2).
        assertEquals('б', Play.board(a)[0][2]);
        // The dialog is gone once the game has started.
        assertNull(find(PermissionDialog.class));
        // Read by the layout checked below, xs 0,1,1 and ys 2,2,3 give the chain (0,2), (1,2),
        // (1,3), ending at the new 'к' in (1,3).
        send("m", "к 0,1,1,2,2,3");
        App.waitFor(() -> Play.board(a)[1][3] == 'к');

        // This device places 'с' at (3,1) and traces a word from (3,2) into it.
        Play.put(a, new int[] {3, 1}, 'с');
        Play.trace(a, Arrays.asList(new int[] {3, 2}, new int[] {3, 1}));
        App.click(a, ViewIds.submitButton);
        GameSummary move = new GameSummary(received());
        assertEquals("m", move.getMySymbol());
        // The body is the letter, then the chain's x values, then its y values: cells (3,2) and
        // (3,1) give "3,3,2,1".
        assertEquals("с 3,3,2,1", move.getMyBoard());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back is retried until it is handled, the socket is closed and the game fragment is gone.
        App.waitFor(() -> a.onKeyDown(KeyEvent.KEYCODE_BACK, back) && !socket.isConnected()
                && App.fragment(a, "g") == null);
    }

    @Test
    public void chatMessagesCrossTheSocket() throws Exception {
        startGame();
        App.click(a, ViewIds.chatButton);
        // The chat fragment is tagged "p_c".
        View chat = App.fragment(a, "p_c").getView();
        ((TextView) chat.findViewById(ViewIds.message_field)).setText("Привіт");
        chat.findViewById(ViewIds.send_button).performClick();
        GameSummary sent = new GameSummary(received());
        assertEquals("c", sent.getMySymbol());
        assertEquals("Привіт", sent.getMyBoard());

        // After this reply the list holds the sent message and the received one.
        send("c", "Добрий день");
        RecyclerView list = chat.findViewById(ViewIds.messages_list);
        // A full list scrolls to the newest message.
        App.waitFor(() -> list.getAdapter().getItemCount() == 2);
        View row = list.getChildAt(list.getChildCount() - 1);
        assertEquals("Добрий день", ((TextView) row.findViewById(ViewIds.message_text_view))
                .getText().toString());
    }

    @Test
    public void otherDeviceGoingAwayEndsTheGameAsLeft() throws Exception {
        startGame();
        // Closing the feeder ends the app's input stream, as if the other device had gone.
        feeder.close();
        // Polled until the result dialog, tagged "g_r", is shown.
        App.waitFor(() -> {
            Play.idle(1);
            return App.fragment(a, "g_r") != null;
        });
        assertEquals(a.getString(StringIds.opponentLeft), Play.dialog(a, GameResultDialog.class));
        Play.ok();
        // Dismissing the result closes the socket and removes the game.
        App.waitFor(() -> !socket.isConnected() && App.fragment(a, "g") == null);
    }

    @Test
    public void deviceDroppingBeforeTheWordLeavesTheDialogWaiting() throws Exception {
        listen();
        connect();
        // The first connection drops before any start word arrives.
        feeder.close();
        App.waitFor(() -> !socket.isConnected());
        // The dialog still accepts a second connection, which then starts the game as usual.
        connect();
        write("банан Друг\n");
        awaitGame();
    }

    // A bonded device whose name is not known (null) is listed and played by its address.
    @Test
    public void connectingToABondedDeviceSendsTheWordAndMovesFirst() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // One bonded device, made from ADDRESS with no name set.
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(ADDRESS)));
        listen();
        ListView devices = find(PermissionDialog.class).getDialog().findViewById(ViewIds.device_list);
        assertEquals(ADDRESS, devices.getItemAtPosition(0));
        // Clicking the device connects this side to it instead of waiting to accept.
        devices.performItemClick(null, 0, 0);
        awaitGame();
        assertEquals(ADDRESS, GameRecordStore.getInstance(a).getRecord().getOpponent());
        // This side connected rather than accepted, so its socket comes from BluetoothHolder.
        sink = shadowOf(BluetoothHolder.getInstance().getSocket())
                .getOutputStreamSink();
        String word = GameRecordStore.getInstance(a).getRecord().getStartWord();
        // Here this device sends the start word and its own name, the reverse of startGame.
        assertEquals(word + " Я", received());
        assertEquals(word.charAt(0), Play.board(a)[0][2]);
        // An enabled board means this device moves first.
        assertTrue(a.findViewById(ViewIds.board).isEnabled());
    }
}
