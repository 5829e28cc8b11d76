package holders;

/** Keeps the socket of the running Bluetooth game (a BluetoothSocket, or null). */
public class BluetoothHolder {

    private static final BluetoothHolder instance = new BluetoothHolder();

    private volatile Object socket;

    public static BluetoothHolder getInstance() {
        return instance;
    }

    public Object getSocket() {
        return socket;
    }

    public void setSocket(Object socket) {
        this.socket = socket;
    }
}
