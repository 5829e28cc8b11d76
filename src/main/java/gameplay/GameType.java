package gameplay;

/** Who carries a two-device game; a local game has none. */
public enum GameType {
    /**
     * Two transports only. A local game is marked by the absence of a value.
     */
    XMPP, BLUETOOTH
}
