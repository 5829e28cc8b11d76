package launch;

import org.jivesoftware.smack.sasl.SASLErrorException;

/** Sorts the errors of a connection attempt. */
public class ErrorClassifier {

    /** True when the server refused the login (a SASL failure), also when wrapped in another error. */
    public boolean isAuthError(Exception e) {
        // Walks from e itself down through each cause to the root.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SASLErrorException) {
                return true;
            }
        }
        return false;
    }
}
