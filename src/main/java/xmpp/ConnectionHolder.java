package xmpp;

import java.net.InetAddress;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

/**
 * Keeps the one XMPP connection of the app, to the domain xmpp.example on port 5222 of the host
 * named by the system property "xmpp.host" (localhost by default), without encryption.
 */
public class ConnectionHolder {

    private static ConnectionHolder instance;
    private AbstractXMPPConnection connection;

    private ConnectionHolder() {
    }

    public static synchronized ConnectionHolder getInstance() {
        if (instance == null) {
            instance = new ConnectionHolder();
        }
        return instance;
    }

    /**
     * Returns the connection, connecting it first when needed (it is not logged in here), or null
     * when the server cannot be reached.
     */
    public synchronized AbstractXMPPConnection getConnection() {
        // A connected one is reused even when not logged in. One that dropped falls through and is
        // rebuilt.
        if (connection != null && connection.isConnected()) {
            return connection;
        }
        try {
            // Built anew on every connect, so the xmpp.host property is read again each time.
            XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                    .setXmppDomain("xmpp.example")
                    .setHostAddress(InetAddress.getByName(System.getProperty("xmpp.host", "localhost")))
                    .setPort(5222)
                    .setSecurityMode(SecurityMode.disabled)
                    .build();
            // A connection that was closed is replaced, so nothing registered on it lingers.
            connection = new XMPPTCPConnection(config);
            // connect() can block on the network while the holder's lock is held, so every other
            // caller waits.
            connection.connect();
            return connection;
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure nothing is kept, so the next call connects afresh.
            connection = null;
            return null;
        }
    }

    /**
     * Returns the connection logged in as the given user, logging in first when it is not. Holds
     * this holder's lock meanwhile, so a concurrent getConnection waits for the login to end.
     */
    public synchronized AbstractXMPPConnection getLoggedInConnection(String username, String password)
            throws Exception {
        // Reentrant: this takes the monitor this method already holds.
        AbstractXMPPConnection current = getConnection();
        if (current == null) {
            // Null becomes an exception, so this method never returns null.
            throw new SmackException.NotConnectedException();
        }
        if (!current.isAuthenticated()) {
            try {
                current.login(username, password);
            } catch (SmackException.AlreadyLoggedInException e) {
                // Another thread logged in meanwhile: the connection is ready.
            }
        }
        return current;
    }

    /**
     * Dropped after closing, so the next getConnection builds a new one.
     */
    public synchronized void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
