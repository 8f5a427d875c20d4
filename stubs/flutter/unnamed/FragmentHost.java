// Stand-in for Flutter's embedding (the activity's fragment host). The real one needs Flutter's
// native engine and is not rebuilt here; this keeps only what MainActivity touches.
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class FragmentHost {
    public static final class FragmentManager {
        private final Map<String, Object> fragments = new HashMap<>();

        /**
         * Stores at once; Android's FragmentManager adds fragments only through committed
         * transactions.
         */
        public void add(String tag, Object fragment) {
            fragments.put(tag, fragment);
        }

        public Object findByTag(String tag) {
            return fragments.get(tag);
        }
    }

    public final FragmentManager fragmentManager = new FragmentManager();
}
