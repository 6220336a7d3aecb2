// Stand-in for the tier-list sites, Mojang's API and the skin server: serves <siteRoot>/<host>/<path> over HTTPS; not their code.
package dev.valvario.stubs.sites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SitesServer {
    private static final Map<String, String> TYPES = Map.of(
            "json", "application/json", "html", "text/html; charset=utf-8", "htm", "text/html; charset=utf-8",
            "png", "image/png", "ico", "image/x-icon", "webp", "image/webp", "txt", "text/plain; charset=utf-8");

    private SitesServer() {
    }

    /** Arguments: siteRoot pkcs12File password [port, default 443]. */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: SitesServer <siteRoot> <pkcs12 file> <password> [port]");
            System.exit(2);
        }
        Path root = Path.of(args[0]).toAbsolutePath().normalize();
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[1]))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            try (ex) {
                serve(root, ex);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("sites: serving " + root + " on https://127.0.0.1:" + port);
    }

    private static void serve(Path root, HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String path = ex.getRequestURI().getPath(); // percent-decoded
        String method = ex.getRequestMethod();
        Path file = resolve(root, host, path);
        int status;
        // Only GET and HEAD are answered, and every other method gets 405. Mojang's API, unlike
        // this stub, takes POST for looking up many player names at once.
        if (!method.equals("GET") && !method.equals("HEAD")) {
            status = 405;
            ex.sendResponseHeaders(status, -1);
        } else if (file == null || !Files.isRegularFile(file)) {
            status = 404;
            ex.sendResponseHeaders(status, -1);
        } else {
            byte[] body = Files.readAllBytes(file);
            status = 200;
            ex.getResponseHeaders().set("Content-Type", type(file.getFileName().toString(), body));
            ex.sendResponseHeaders(status, method.equals("HEAD") ? -1 : body.length == 0 ? -1 : body.length);
            if (method.equals("GET") && body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        }
        System.out.println(method + " " + host + " " + path + " " + status);
    }

    /** The file for host and path under root, or null when the request tries to leave it. */
    private static Path resolve(Path root, String host, String path) {
        if (host.isEmpty() || host.contains("/") || host.contains("\\") || host.startsWith(".")
                || path == null || !path.startsWith("/") || Arrays.asList(path.split("[/\\\\]")).contains("..")) {
            return null;
        }
        try {
            Path file = root.resolve(host).resolve(path.substring(1)).normalize();
            return file.startsWith(root.resolve(host)) ? file : null;
        } catch (InvalidPathException e) {
            return null;
        }
    }

    private static String type(String name, byte[] body) {
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            return TYPES.getOrDefault(name.substring(dot + 1).toLowerCase(Locale.ROOT), "application/octet-stream");
        }
        if (body.length > 0 && (body[0] == '{' || body[0] == '[')) {
            return "application/json";
        }
        if (body.length > 3 && (body[0] & 0xff) == 0x89 && body[1] == 'P' && body[2] == 'N' && body[3] == 'G') {
            return "image/png";
        }
        return "text/html; charset=utf-8";
    }
}
