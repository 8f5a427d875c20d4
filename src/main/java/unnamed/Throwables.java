package unnamed;

public final class Throwables {
    private Throwables() {}

    public static void addSuppressed(Throwable error, Throwable suppressed) {
        error.addSuppressed(suppressed);
    }
}
