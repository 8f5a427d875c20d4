// Stand-in for Flutter's embedding (the engine's binary messenger). The real one needs Flutter's
// native engine and is not rebuilt here. send() plays the Dart UI's part: it delivers a method
// call to the handler that is set for the channel's name.
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class Messenger {
    private final Map<String, Channel.Handler> handlers = new HashMap<>();

    public void setHandler(String channel, Channel.Handler handler) {
        handlers.put(channel, handler);
    }

    public void send(String channel, String method, Object arguments, Channel.Result reply) {
        Channel.Handler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            // Hands over the arguments object itself; Flutter's messenger sends it encoded by a
            // codec.
            handler.onMethodCall(new Channel.Call(method, arguments), reply);
        }
    }
}
