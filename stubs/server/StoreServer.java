// Stand-in for the theme store's server: serves the sample store under stubs/server/store over HTTP.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StoreServer {
    private final HttpServer http;
    private final Path root;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);

    private StoreServer(HttpServer http, Path root) {
        this.http = http;
        this.root = root;
    }

    public static StoreServer start(int port) {
        Path root = Paths.get(System.getProperty("store.dir", "stubs/server/store")).toAbsolutePath().normalize();
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        StoreServer server = new StoreServer(http, root);
        http.createContext("/", server::handle);
        http.setExecutor(server.pool);
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            URI uri = ex.getRequestURI();
            Path file = root.resolve(uri.getPath().replaceFirst("^/+", "")).normalize();
            boolean head = "HEAD".equals(ex.getRequestMethod());
            if (!file.startsWith(root) || !Files.isRegularFile(file)
                    || !(head || "GET".equals(ex.getRequestMethod()))) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            ex.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
            if (head) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                ex.sendResponseHeaders(200, -1);
                return;
            }
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        if (n.endsWith(".zip")) return "application/zip";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        StoreServer server = start(port);
        System.out.println("Store server on http://localhost:" + port + "/ serving " + server.root);
    }
}
