package dialogs;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.imdev.balda.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import game.model.GameRecord;
import gameplay.GameType;
import holders.BluetoothHolder;
import launch.GameStartCallback;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;
import util.TimeFormatter;

/**
 * Connects two devices for a Bluetooth game: listens for the other device while listing the
 * bonded ones to connect to. Whichever side gets a socket first starts the game; the connecting
 * side picks the start word, sends it first as a line with its own name and is player one.
 */
public class PermissionDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    // The app's RFCOMM service, the same on both devices.
    private static final UUID SERVICE_UUID =
            UUID.fromString("1bbe7101-775a-4dce-91b6-e17b49d7592a");
    /**
     * Only the UUID must match on both sides; the name is what the listening device advertises.
     */
    private static final String SERVICE_NAME = "WordGame";
    /**
     * The connecting side asks for a start word of this many letters.
     */
    private static final int WORD_LENGTH = 5;

    /**
     * Results from the socket threads are posted here, because views and fragment transactions
     * need the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // The server socket and the sockets being set up; all are closed once stopped.
    private final List<Closeable> openSockets = new ArrayList<>();
    /**
     * Starts true, so nothing is tracked before onStart.
     */
    private boolean stopped = true;
    private Thread serverThread;
    private BluetoothAdapter adapter;
    private List<BluetoothDevice> devices;
    private TextView statusView;
    private ListView deviceList;

    /**
     * False after a stop: the caller must close the socket itself, because stop will not see it.
     * Sharing a lock with stop means every socket is either closed by stop or refused here.
     */
    private synchronized boolean track(Closeable socket) {
        if (stopped) {
            return false;
        }
        openSockets.add(socket);
        return true;
    }

    /**
     * True only for the first call per socket, so exactly one caller hands it over and a socket
     * that stop has cleared is refused.
     */
    private synchronized boolean untrack(Closeable socket) {
        return openSockets.remove(socket);
    }

    private synchronized boolean isStopped() {
        return stopped;
    }

    // Called on the main thread.
    private void stop() {
        synchronized (this) {
            stopped = true;
            for (Closeable socket : openSockets) {
                closeQuietly(socket);
            }
            openSockets.clear();
        }
        // serverThread is read and written only on the main thread, in onStart and here.
        if (serverThread != null) {
            // Also wakes an accept that a closed socket does not end.
            serverThread.interrupt();
            serverThread = null;
        }
    }

    private static void closeQuietly(Closeable socket) {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Reads bytes up to '\n' without buffering past it: the game's messages follow on the stream.
    private static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // The newline is dropped and nothing is read past it. End of stream before it fails, e.g.
        // when the other side closes early.
        while ((b = input.read()) != '\n') {
            if (b == -1) {
                throw new IOException("Connection closed before the start word");
            }
            line.write(b);
        }
        // Decoded only once the line is whole, so multi-byte UTF-8 letters are never split.
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    // Hands the socket over on the main thread; the first one starts the game, others are closed.
    private void startGame(final BluetoothSocket socket, final GameRecord record) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A stopped dialog has closed the socket already.
                if (!untrack(socket) || isStateSaved()) {
                    closeQuietly(socket);
                    return;
                }
                // Closes the server socket and any other attempt; this socket survives because it
                // is untracked.
                stop();
                BluetoothHolder.getInstance().setSocket(socket);
                // Taken before dismiss, while the fragment is still attached.
                MainActivity activity = (MainActivity) getActivity();
                dismiss();
                new GameStartCallback().startGame(activity, record);
            }
        });
    }

    private void connect(BluetoothDevice device, Context context) {
        BluetoothSocket socket = null;
        try {
            socket = device.createRfcommSocketToServiceRecord(SERVICE_UUID);
            // A stop between the click and here ends the attempt before connecting.
            if (!track(socket)) {
                socket.close();
                return;
            }
            // Blocks; a stop closes the socket, so this throws and the failure is shown only if
            // the dialog is not stopped.
            socket.connect();

            String word = new TimeFormatter(context).getWord(WORD_LENGTH);
            OutputStream output = socket.getOutputStream();
            // Line format: word, one space, own name, newline. The listener splits at the first
            // space, so "apple My Phone\n" gives word "apple" and name "My Phone".
            output.write((word + " " + adapter.getName() + "\n").getBytes(StandardCharsets.UTF_8));
            output.flush();

            // The connecting side is player one and names itself first, as the listener does.
            startGame(socket, new GameRecord(GameType.BLUETOOTH, adapter.getName(),
                    nameOf(device), word));
        } catch (IOException e) {
            if (socket != null) {
                untrack(socket);
                closeQuietly(socket);
            }
            onConnectFailed(device);
        }
    }

    // A device's name is null while it is not known: its address stands for it.
    private static String nameOf(BluetoothDevice device) {
        return device.getName() != null ? device.getName() : device.getAddress();
    }

    private void onConnectFailed(final BluetoothDevice device) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A stop closes the sockets on purpose.
                if (!isStopped()) {
                    deviceList.setEnabled(true);
                    statusView.setText(getString(StringIds.bluetooth_connect_failed,
                            nameOf(device)));
                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        adapter = BluetoothAdapter.getDefaultAdapter();
        devices = new ArrayList<>();
        // Can be null, e.g. while Bluetooth is off; the list then stays empty.
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        if (bonded != null) {
            devices.addAll(bonded);
        }
        // Kept in the order of devices, so a list position picks the same device.
        List<String> names = new ArrayList<>();
        for (BluetoothDevice device : devices) {
            names.add(nameOf(device));
        }

        View view = LayoutInflater.from(requireActivity())
                .inflate(LayoutIds.dialog_bluetooth_devices, null);
        statusView = (TextView) view.findViewById(ViewIds.bluetooth_status);
        deviceList = (ListView) view.findViewById(ViewIds.device_list);
        deviceList.setAdapter(new ArrayAdapter<>(requireActivity(),
                android.R.layout.simple_list_item_1, names));
        deviceList.setOnItemClickListener(this);

        return new AlertDialog.Builder(requireActivity())
                .setTitle(StringIds.bluetooth_game_title)
                .setView(view)
                .setNegativeButton(StringIds.bluetooth_cancel, null)
                .create();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final BluetoothDevice device = devices.get(position);
        // The application context outlives this dialog, which the connect thread may do.
        final Context context = requireActivity().getApplicationContext();
        // Disabled so that only one connect runs at a time. A failure or a restart turns it back
        // on.
        deviceList.setEnabled(false);
        statusView.setText(getString(StringIds.bluetooth_connecting, nameOf(device)));

        Thread thread = new Thread() {
            @Override
            public void run() {
                connect(device, context);
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void onStart() {
        super.onStart();

        synchronized (this) {
            // Cleared before listening, so track accepts the server socket.
            stopped = false;
        }
        // A restart drops an attempt that the stop has ended.
        deviceList.setEnabled(true);
        statusView.setText(devices.isEmpty()
                ? StringIds.bluetooth_no_devices : StringIds.bluetooth_waiting);

        final BluetoothServerSocket serverSocket;
        try {
            serverSocket = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID);
        } catch (IOException e) {
            // The device list still works for connecting out when listening fails.
            statusView.setText(StringIds.bluetooth_listen_failed);
            return;
        }
        // Tracked so that stop closes it, which ends the blocking accept with an IOException.
        track(serverSocket);

        serverThread = new Thread() {
            @Override
            public void run() {
                // Accepts until a connection brings the start word or the socket is closed.
                while (true) {
                    BluetoothSocket socket;
                    try {
                        socket = serverSocket.accept();
                    } catch (IOException e) {
                        return;
                    }
                    // Once stopped, a newly accepted socket is closed and listening ends.
                    if (!track(socket)) {
                        closeQuietly(socket);
                        return;
                    }
                    try {
                        // The remote device's name may be unknown here (null): it tells it.
                        String[] start = readLine(socket.getInputStream()).split(" ", 2);
                        // A line like "apple" with no name drops this connection only.
                        if (start.length < 2) {
                            throw new IOException("No name after the start word");
                        }
                        // The remote side is player one: its name comes first and the start word
                        // is the first field.
                        startGame(socket, new GameRecord(GameType.BLUETOOTH, start[1],
                                adapter.getName(), start[0]));
                        return;
                    } catch (IOException e) {
                        // A broken or malformed connection closes only its own socket, and the
                        // loop goes on accepting.
                        untrack(socket);
                        closeQuietly(socket);
                    }
                }
            }
        };
        serverThread.setDaemon(true);
        serverThread.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Every stop closes all sockets; onStart opens a new server socket when the dialog shows
        // again.
        stop();
    }
}
