package errors;

/**
 * Only static helpers. Abstract, so it is never instantiated itself.
 */
public abstract class Throwables {
    // Attaches suppressed to target; a throwable cannot suppress itself, so that case is skipped.
    public static void addSuppressed(Throwable target, Throwable suppressed) {
        if (target != suppressed) {
            target.addSuppressed(suppressed);
        }
    }
}
