/*
 * Plugs jxmpp's simple stringprep into XmppStringPrep as its engine and adapts each call to the
 * engine's exception contract. Domain and resource preparation wrap jxmpp's checked exception in
 * an unchecked IllegalArgumentException. Node preparation passes the failure on as the declared
 * StringPrepException. XmppStringPrep reaches this engine only after initialize has run.
 */
package bootstrap;

import org.jxmpp.stringprep.XmppStringprepException;
import org.jxmpp.stringprep.simple.SimpleXmppStringprep;

import xmpp.stringprep.StringPrepEngine;
import xmpp.stringprep.StringPrepException;
import xmpp.stringprep.XmppStringPrep;

/** Installs the string preparation engine: jxmpp's simple stringprep. */
public abstract class XmppInit {

    public static void initialize() {
        // One shared instance, captured by the anonymous engine below.
        final SimpleXmppStringprep stringprep = SimpleXmppStringprep.getInstance();

        XmppStringPrep.setEngine(new StringPrepEngine() {
            @Override
            public String stringprep(String domain) {
                try {
                    return stringprep.domainprep(domain);
                } catch (XmppStringprepException e) {
                    // Declared but never thrown by the simple stringprep; this method has no
                    // checked exception to carry it.
                    throw new IllegalArgumentException(new StringPrepException(domain, e));
                }
            }

            @Override
            public String resourceprep(String resource) {
                try {
                    return stringprep.resourceprep(resource);
                } catch (XmppStringprepException e) {
                    // Same wrapping as for domains, because resourceprep declares no checked
                    // exception.
                    throw new IllegalArgumentException(new StringPrepException(resource, e));
                }
            }

            @Override
            public String nodeprep(String local) throws StringPrepException {
                try {
                    return stringprep.localprep(local);
                } catch (XmppStringprepException e) {
                    // nodeprep declares StringPrepException, so the failure leaves as a checked
                    // exception carrying the local part and the cause.
                    throw new StringPrepException(local, e);
                }
            }
        });
    }
}
