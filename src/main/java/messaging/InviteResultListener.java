package messaging;

/** Told the stanza id of a message whose delivery receipt has come back. */
public interface InviteResultListener {
    /**
     * A receipt is matched to its sent message by that message's stanza id.
     */
    void onReceiptReceived(String stanzaId);
}
