package unnamed;

import java.util.Objects;

public final class NullSafe {
    private NullSafe() {}

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
