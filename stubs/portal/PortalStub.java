/*
 * Stand-in for the Velvavia portal server, which can't be had here: a small HTTPS server for tests
 * and local runs, not the real portal. Every host that the run points at this machine (see
 * stubs/hosts) is served from the stand-in's own state and the data the run gives it:
 * - /api/connection-entry and /api/connection-health answer ok, or 503 for a host in unhealthy;
 * - /v1/payments/checkout/status answers by the bearer ticket from a properties file, re-read on
 *   every request (ticket.status, ticket.amount, ticket.currency, ticket.order);
 * - any other path is the file documents/<host>/<path>, or 404.
 * Run: java -Dportal.stub.keystore=KEYSTORE.p12 stubs/portal/PortalStub.java DOCUMENTS CHECKOUTS [PORT]
 * The keystore's password is velvavia unless -Dportal.stub.password says otherwise.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PortalStub implements AutoCloseable {
    /** Hosts whose health endpoints answer 503; the rest answer ok. */
    public final Set<String> unhealthy = ConcurrentHashMap.newKeySet();
    private final Path documents;
    private final Path checkouts;
    private final HttpsServer server;

    public PortalStub(int port, Path documents, Path checkouts) throws Exception {
        this.documents = documents.toAbsolutePath().normalize();
        this.checkouts = checkouts;
        char[] password = System.getProperty("portal.stub.password", "velvavia").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Paths.get(System.getProperty("portal.stub.keystore")))) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/api/connection-entry") || path.equals("/api/connection-health")) {
                if (unhealthy.contains(host)) {
                    reply(exchange, 503, "{\"status\":\"unavailable\"}");
                } else {
                    reply(exchange, 200, "{\"applicationId\":\"com.velvavia.app\",\"status\":\"ok\""
                            + (path.endsWith("entry") ? ",\"scope\":\"entry\"}" : "}"));
                }
            } else if (path.equals("/v1/payments/checkout/status")) {
                checkout(exchange);
            } else {
                Path file = documents.resolve(host).resolve(path.substring(1)).normalize();
                if (!file.startsWith(documents.resolve(host)) || !Files.isRegularFile(file)) {
                    reply(exchange, 404, "");
                } else {
                    send(exchange, 200, Files.readAllBytes(file));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private void checkout(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Properties states = new Properties();
        try (InputStream input = Files.newInputStream(checkouts)) {
            states.load(input);
        }
        String ticket = authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring(7) : "";
        if (ticket.isEmpty() || states.getProperty(ticket + ".status") == null) {
            reply(exchange, 404, "");
            return;
        }
        StringBuilder json = new StringBuilder("{");
        for (String field : new String[] {"status", "amount", "currency", "order"}) {
            String value = states.getProperty(ticket + "." + field, "");
            json.append(json.length() > 1 ? "," : "").append('"').append(field).append("\":\"")
                    .append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        reply(exchange, 200, json.append('}').toString());
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        PortalStub stub = new PortalStub(args.length > 2 ? Integer.parseInt(args[2]) : 443,
                Paths.get(args[0]), Paths.get(args[1]));
        System.out.println("Portal stand-in listening on 127.0.0.1:" + stub.server.getAddress().getPort());
    }
}
