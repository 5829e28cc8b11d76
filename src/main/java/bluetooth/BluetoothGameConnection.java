package bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import chat.ChatHandler;
import game.model.GameSummary;
import listener.GameEventListener;
import listener.GameListener;
import messaging.InviteResultListener;

/**
 * A ChatHandler over the game's Bluetooth socket: each message is a GameSummary JSON on its own
 * line. The sender's name travels in the message itself.
 */
public class BluetoothGameConnection implements ChatHandler {

    /**
     * Read and replaced only under the class lock.
     */
    private static BluetoothGameConnection instance;

    private final BluetoothSocket socket;
    private final Object writeLock = new Object();
    private final List<GameEventListener> listeners = new ArrayList<>();
    private GameListener gameListener;
    private Thread reader;
    /**
     * Set by close and never cleared. A closed connection stays closed, and getInstance then makes
     * a new one.
     */
    private boolean closed;

    private BluetoothGameConnection(BluetoothSocket socket) {
        this.socket = socket;
    }

    // One connection per socket: a new socket closes the previous connection.
    public static synchronized BluetoothGameConnection getInstance(BluetoothSocket socket) {
        // Compared by identity: the same socket object keeps the existing connection and its
        // listeners.
        if (instance == null || instance.socket != socket) {
            if (instance != null) {
                instance.close();
            }
            instance = new BluetoothGameConnection(socket);
        }
        return instance;
    }

    // Reading starts with the first listener, so that an early end still reaches it.
    private synchronized void startReading() {
        // At most one reader per connection, and none after close.
        if (reader == null && !closed) {
            reader = new Thread() {
                @Override
                public void run() {
                    read();
                }
            };
            // Daemon, so a read blocked on the socket does not keep the process alive.
            reader.setDaemon(true);
            reader.start();
        }
    }

    private void read() {
        // No socket (a game restored without its connection) ends at once.
        if (socket != null) {
            try {
                BufferedReader input = new BufferedReader(new InputStreamReader(
                        socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = input.readLine()) != null) {
                    GameSummary message = new GameSummary(line);
                    // A line that is not a message leaves its fields null.
                    if (message.getMySymbol() != null) {
                        deliver(message);
                    }
                }
            } catch (IOException e) {
                // The link was lost or the socket closed.
            }
        }
        // Reached on every end of reading, including when there is no socket.
        onReadEnd();
    }

    private synchronized void deliver(GameSummary message) {
        if (closed) {
            return;
        }
        // A copy, so a listener can add or remove listeners while it is being called.
        for (GameEventListener listener : new ArrayList<>(listeners)) {
            listener.onMessageReceived(message);
        }
    }

    private synchronized void onReadEnd() {
        // The other device went away, unless this side closed the connection.
        if (!closed && gameListener != null) {
            gameListener.onOpponentLeft();
        }
    }

    // Receipts are not used over Bluetooth, so there is no message id.
    @Override
    public String send(GameSummary summary, boolean requestReceipt) {
        if (socket != null) {
            // The newline ends the line that the other side's readLine waits for.
            byte[] line = (summary.toString() + "\n").getBytes(StandardCharsets.UTF_8);
            // A separate lock, so a blocking write does not hold up delivery or listener changes.
            // Lines from different threads never interleave.
            synchronized (writeLock) {
                try {
                    OutputStream output = socket.getOutputStream();
                    output.write(line);
                    output.flush();
                } catch (IOException e) {
                    // The reader sees the lost link and tells the game listener.
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    public synchronized void addListener(GameEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        // Only the first call starts the reader; later calls find it running.
        startReading();
    }

    @Override
    public synchronized void removeListener(GameEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized void setListener(GameListener listener) {
        gameListener = listener;
        if (listener != null) {
            startReading();
        }
    }

    @Override
    public void setResultListener(InviteResultListener listener) {
    }

    @Override
    public void close() {
        synchronized (this) {
            // Set before the socket is closed below, so the read that this ends is not reported as
            // the opponent leaving.
            closed = true;
            listeners.clear();
            gameListener = null;
            if (reader != null) {
                reader.interrupt();
            }
        }
        // Taken only after this lock is released. getInstance holds the class lock while it calls
        // close, so taking them the other way round here could deadlock.
        synchronized (BluetoothGameConnection.class) {
            if (instance == this) {
                instance = null;
            }
        }
        // Closing the socket ends a blocked read.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
