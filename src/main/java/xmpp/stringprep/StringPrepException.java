/*
 * An IOException that also keeps the input text whose preparation failed.
 */
package xmpp.stringprep;

import java.io.IOException;

public class StringPrepException extends IOException {

    private final String input;

    public StringPrepException(String input, String message) {
        super(message);
        this.input = input;
    }

    public StringPrepException(String input, Exception ex) {
        super("XmppStringprepException caused by '"
                + input
                + "': "
                + ex);
        // Sets the cause separately because super(message) took only a message; the message
        // already includes the cause's toString.
        initCause(ex);
        this.input = input;
    }
}
