// Stand-in for Flutter's embedding (the fragment that shows the Flutter UI). The real one needs
// Flutter's native engine and is not rebuilt here; this keeps only what MainActivity touches.
package unnamed;

public final class EngineFragment {
    public static final class Delegate {
        public boolean engineFromHost;
    }

    public final Delegate delegate = new Delegate();
}
