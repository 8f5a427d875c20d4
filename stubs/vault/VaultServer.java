// Stand-in for the vault's HTTP API, which can't be had here: a small working replacement written
// from ZalnorexAutofillService's calls, on the JDK alone. It binds 127.0.0.1 and keeps items in memory.
// Run: java stubs/vault/VaultServer.java 8080 TOKEN
package vault;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class VaultServer {
    /** The stored items, each the JSON object as it was posted. */
    public final List<String> items = new CopyOnWriteArrayList<>();
    private final String token;
    private final HttpServer server;

    public VaultServer(int port, String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/app/items", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer(exchange, 401, "{\"error\":\"unauthorized\"}");
        } else if (path.equals("/api/app/items") && method.equals("GET")) {
            answer(exchange, 200, "{\"items\":[" + String.join(",", items) + "]}");
        } else if (path.equals("/api/app/items/create") && method.equals("POST")) {
            String item = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            items.add(item);
            answer(exchange, 201, item);
        } else {
            answer(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        new VaultServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Vault stand-in on http://127.0.0.1:" + args[0]);
    }
}
