// Stand-in for Flutter's embedding (its method channel). The real one needs Flutter's native
// engine and is not rebuilt here; this keeps only what MainActivity and ChannelHandler touch.
package unnamed;

import java.util.Map;

public final class Channel {
    public interface Handler {
        void onMethodCall(Call call, Result result);
    }

    public interface Result {
        void success(Object result);

        void notImplemented();
    }

    public static final class Call {
        public final String method;
        private final Object arguments;

        public Call(String method, Object arguments) {
            this.method = method;
            this.arguments = arguments;
        }

        /**
         * Non-null, non-Map arguments give null here, where Flutter's MethodCall reads a
         * JSONObject and throws for anything else.
         */
        @SuppressWarnings("unchecked")
        public <T> T argument(String key) {
            return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
        }
    }

    private final Messenger messenger;
    private final String name;

    public Channel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setHandler(Handler handler) {
        messenger.setHandler(name, handler);
    }
}
