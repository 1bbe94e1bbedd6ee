/*
 * Stand-in server, for runs and tests only: replaces the two servers the app calls that can't be
 * had here, https://updates.example (the update manifest) and https://service.example (the panel's
 * CSV exports). It answers HTTPS on this machine's loopback, port 443, with the certificate that
 * stubs/cert.sh makes; stubs/hosts points both names at this machine. Every answer comes from the
 * files of a data folder (stubs/data, or a copy a run changes), read at each request:
 * latest.json, sessions.txt (one known session value a line), leads.csv and contactos.csv.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    public static final int PORT = 443;
    private static final String SESSION = "__Host-af_session=";

    private final HttpsServer server;
    private final Path data;

    private StandInServer(HttpsServer server, Path data) {
        this.server = server;
        this.data = data;
    }

    /// Starts serving the given data folder; the key store comes from -Dstubs.keystore and
    /// -Dstubs.pass, as the build passes them.
    public static StandInServer start(Path data) throws Exception {
        char[] pass = System.getProperty("stubs.pass").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        StandInServer standIn = new StandInServer(server, data);
        server.createContext("/", standIn::answer);
        server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"))
                .replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        try (exchange) {
            if (host.equals("updates.example") && path.equals("/android/latest.json")) {
                send(exchange, 200, "application/json", null, "latest.json");
            } else if (host.equals("service.example") && path.equals("/af-api/leads/export.csv")) {
                export(exchange, "leads.csv");
            } else if (host.equals("service.example")
                    && path.equals("/af-api/contacts/export.csv")) {
                export(exchange, "contactos.csv");
            } else {
                send(exchange, 404, "text/plain", null, null);
            }
        }
    }

    /// The export only for a session listed in sessions.txt; 401 otherwise.
    private void export(HttpExchange exchange, String name) throws IOException {
        List<String> known = Files.readAllLines(data.resolve("sessions.txt"));
        boolean signedIn = false;
        for (String cookie : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : cookie.split(";")) {
                String pair = part.trim();
                if (pair.startsWith(SESSION) && known.contains(pair.substring(SESSION.length()))) {
                    signedIn = true;
                }
            }
        }
        if (signedIn) {
            send(exchange, 200, "text/csv; charset=utf-8",
                    "attachment; filename=\"" + name + "\"", name);
        } else {
            send(exchange, 401, "text/plain", null, null);
        }
    }

    private void send(HttpExchange exchange, int status, String type, String disposition,
            String file) throws IOException {
        byte[] body = file == null ? new byte[0] : Files.readAllBytes(data.resolve(file));
        exchange.getResponseHeaders().set("Content-Type", type);
        if (disposition != null) exchange.getResponseHeaders().set("Content-Disposition", disposition);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
