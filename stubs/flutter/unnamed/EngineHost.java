// Stand-in for Flutter's embedding (the engine). The real one needs Flutter's native engine and
// is not rebuilt here; this keeps only what MainActivity touches.
package unnamed;

public final class EngineHost {
    public static final class Executor {
        public final Messenger messenger = new Messenger();
    }

    public final Executor executor = new Executor();
}
