package util.io;

import errors.Throwables;
import platform.Closeables;

public abstract class IoUtils {
    // Closes the resource; a failure while closing is attached to the pending exception, if any.
    public static final void closeAndSuppress(AutoCloseable closeable, Throwable e) {
        // A null resource is ignored. With no pending exception, a close failure is not suppressed
        // by this method.
        if (closeable != null) {
            if (e == null) {
                Closeables.close(closeable);
            } else {
                try {
                    Closeables.close(closeable);
                }
                catch (Throwable closeException) {
                	// The close failure is attached to e, so the caller's original exception stays
                	// primary.
                	Throwables.addSuppressed(e, closeException);
                }
            }
        }
    }
}
