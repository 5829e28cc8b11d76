package holders;

import android.bluetooth.BluetoothSocket;

/** Keeps the socket of the running Bluetooth game, or null. */
public class BluetoothHolder {

    /**
     * Created eagerly when the class loads, so getInstance needs no lock.
     */
    private static final BluetoothHolder instance = new BluetoothHolder();

    /**
     * volatile, so a socket set on a connecting thread is seen by other threads.
     */
    private volatile BluetoothSocket socket;

    public static BluetoothHolder getInstance() {
        return instance;
    }

    public BluetoothSocket getSocket() {
        return socket;
    }

    public void setSocket(BluetoothSocket socket) {
        this.socket = socket;
    }
}
