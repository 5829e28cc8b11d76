package launch;

import org.jivesoftware.smack.AbstractXMPPConnection;

/**
 * The main thread's handler of uncaught exceptions: closes the attached XMPP connection, so the
 * server drops the user at once, then hands the exception on to the previous handler.
 */
public class ConnectionErrorHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previous;
    /**
     * volatile, because attach may run on a different thread from the crashing one.
     */
    private volatile AbstractXMPPConnection connection;

    public ConnectionErrorHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    public void attach(AbstractXMPPConnection connection) {
        this.connection = connection;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        // Read once, so an attach during the crash cannot change the connection between the null
        // check and the disconnect.
        AbstractXMPPConnection current = connection;
        if (current != null) {
            // A failing disconnect must not stop the exception from reaching the previous handler.
            try {
                current.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // With no previous handler, the exception ends here.
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }
}
