/*
 * Static front end that runs strings through the stringprep, nodeprep or resourceprep profile of a
 * pluggable StringPrepEngine. Each profile's results are kept in its own LRU cache of 100 entries.
 * With no engine set, input passes through unchanged and unchecked. Otherwise empty input is
 * rejected, a cached answer is reused, and the engine is called only on a cache miss.
 */
package xmpp.stringprep;

import bootstrap.XmppInit;
import org.jxmpp.util.cache.Cache;
import org.jxmpp.util.cache.LruCache;

public abstract class XmppStringPrep {

    private static final Cache nodeprepCache
            = new LruCache(100);

    private static final Cache stringprepCache
            = new LruCache(100);

    private static final Cache resourceprepCache
            = new LruCache(100);

    private static StringPrepEngine engine;

    static {
        // Runs once when the class loads, before any of the methods below.
        XmppInit.initialize();
    }

    public static String prepareStringprep(final String from)
            throws StringPrepException {

        if (engine==null) {
            return from;
        }

        // A null argument fails here with a NullPointerException from length().
        requireNonEmpty(from);

        String ret = (String) stringprepCache.lookup(from);
        if (ret != null)
            return ret;

        ret = engine.stringprep(from);

        stringprepCache.put(from, ret);

        return ret;
    }

    public static String prepareNodeprep(final String local)
            throws StringPrepException {

        if (engine == null) {
            return local;
        }

        requireNonEmpty(local);

        String ret = (String) nodeprepCache.lookup(local);
        if (ret != null)
            return ret;

        ret = engine.nodeprep(local);

        nodeprepCache.put(local, ret);

        return ret;
    }

    public static String prepareResourceprep(final String resource)
            throws StringPrepException {

        if (engine==null) {
            return resource;
        }

        requireNonEmpty(resource);

        String ret = (String) resourceprepCache.lookup(resource);
        if (ret != null)
            return ret;

        ret = engine.resourceprep(resource);

        resourceprepCache.put(resource, ret);

        return ret;
    }

    public static void setEngine(final StringPrepEngine engine){
        // The caches are not cleared, so inputs prepared by an earlier engine keep returning their
        // cached results.
        XmppStringPrep.engine = engine;
    }

    private static void requireNonEmpty(String domain) throws StringPrepException {
        if (domain.length() == 0) {
            throw new StringPrepException(domain,"Argument can't be the empty string");
        }
    }
}
