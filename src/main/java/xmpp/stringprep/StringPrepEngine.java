/*
 * Pluggable backend for the three stringprep profiles that XmppStringPrep calls; only nodeprep
 * declares the checked exception.
 */
package xmpp.stringprep;

public interface StringPrepEngine {
    String stringprep(String domain);
    String resourceprep(final String domain);
    String nodeprep(final String domain) throws StringPrepException;
}
