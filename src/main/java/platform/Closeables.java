package platform;

public abstract class Closeables {
    // Closes the resource; a close failure propagates unchecked (checked ones wrapped).
    public static void close(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
