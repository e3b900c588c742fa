/*
 * StoreServer: the stand-in for the shop's web API (the hosts www.webshop.example,
 * www.shop.example, www.store.example, www.shop-api.example, www.exampleshop.example), which the
 * app reaches at fixed https URLs. Every answer is computed from the state seeded from
 * store-data.json and changed by the requests; product images are served from img/ beside it.
 *
 * Run it alone, from the repository root, once the keystore exists (the build makes
 * target/stub-server.jks with keytool; any JKS or PKCS12 keystore whose certificate names the
 * hosts above will do):
 *
 *   javac -d target/server stubs/server/*.java
 *   java -cp target/server server.StoreServer
 *
 * System properties: stub.keystore (default target/stub-server.jks), stub.password (default
 * changeit), stub.data (default stubs/server/store-data.json), stub.port (default 443). It binds
 * 127.0.0.1; stubs/hosts maps the shop's names there (-Djdk.net.hosts.file=stubs/hosts).
 *
 * It speaks HTTP/1.1 itself over an SSLServerSocket rather than through the JDK's HttpsServer,
 * because that one rewrites header names ("Set-cookie") and the app looks up "Set-Cookie" in a
 * case-sensitive map.
 */
package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StoreServer {
    private static final Pattern SESSION = Pattern.compile("ASP\\.NET_SessionId=([^;]*)");

    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private final Store store;
    private final File images;

    /** One answer: status, body and the headers that vary. */
    private static final class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        String cache = "no-store";
        String cookie;
        byte[] body = new byte[0];
    }

    private StoreServer(ServerSocket socket, Store store, File images) {
        this.socket = socket;
        this.store = store;
        this.images = images;
    }

    /** Starts on 127.0.0.1:port (0 picks a free port) with the data file named by stub.data. */
    public static StoreServer start(int port, File keystore, char[] password) throws Exception {
        return start(port, keystore, password, new File(System.getProperty("stub.data", "stubs/server/store-data.json")));
    }

    public static StoreServer start(int port, File keystore, char[] password, File data) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(keystore, password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        Store store = new Store(Files.readString(data.toPath(), StandardCharsets.UTF_8));
        ServerSocket socket = tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        StoreServer server = new StoreServer(socket, store, new File(data.getAbsoluteFile().getParentFile(), "img"));
        server.pool.execute(server::accept);
        return server;
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        try {
            socket.close();
            for (Socket c : clients) {
                c.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
        pool.shutdownNow();
    }

    /** The push subscriptions stored by SubscribePushMessage (DeviceType, DeviceID, Token, Subscribe, Email). */
    public List<Map<String, Object>> pushSubscriptions() {
        return store.pushSubscriptions();
    }

    public static void main(String[] args) throws Exception {
        File keystore = new File(System.getProperty("stub.keystore", "target/stub-server.jks"));
        char[] password = System.getProperty("stub.password", "changeit").toCharArray();
        StoreServer s = start(Integer.getInteger("stub.port", 443), keystore, password);
        System.out.println("Stand-in shop server listening on https://127.0.0.1:" + s.port() + "/");
        Thread.currentThread().join();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                pool.execute(() -> serve(client));
            } catch (IOException | RuntimeException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Answers the requests of one connection, keeping it open while the client wants. */
    private void serve(Socket client) {
        clients.add(client);
        try (client) {
            client.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            String requestLine;
            while ((requestLine = line(in)) != null && !requestLine.isEmpty()) {
                Map<String, String> headers = new HashMap<>();
                for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
                    int colon = h.indexOf(':');
                    if (colon > 0) {
                        headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
                    }
                }
                if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
                byte[] body = body(in, headers);
                String[] parts = requestLine.split(" ");
                Reply r = answer(parts[0], parts.length > 1 ? parts[1] : "/", headers, body);
                StringBuilder head = new StringBuilder("HTTP/1.1 " + r.status + (r.status == 200 ? " OK" : r.status == 404 ? " Not Found" : " Internal Server Error") + "\r\n");
                head.append("Content-Type: ").append(r.type).append("\r\n");
                head.append("Content-Length: ").append(r.body.length).append("\r\n");
                head.append("Cache-Control: ").append(r.cache).append("\r\n");
                if (r.cookie != null) {
                    head.append("Set-Cookie: ASP.NET_SessionId=").append(r.cookie).append("; path=/\r\n");
                }
                boolean close = "close".equalsIgnoreCase(headers.get("connection"));
                head.append(close ? "Connection: close\r\n\r\n" : "\r\n");
                out.write(head.toString().getBytes(StandardCharsets.UTF_8));
                out.write(r.body);
                out.flush();
                if (close) {
                    break;
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // the client went away, stayed idle too long or sent no HTTP
        } finally {
            clients.remove(client);
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                b.write(c);
            }
        }
        return c == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
    }

    private static byte[] body(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) {
                b.write(in.readNBytes(n));
            }
            while (!line(in).isEmpty()) {
                continue; // trailers
            }
            return b.toByteArray();
        }
        return in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
    }

    private Reply answer(String method, String target, Map<String, String> headers, byte[] body) {
        Reply r = new Reply();
        try {
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            String rawQuery = q < 0 ? "" : target.substring(q + 1);
            Matcher cookie = SESSION.matcher(headers.getOrDefault("cookie", ""));
            String session = cookie.find() ? cookie.group(1).trim() : null;
            if (path.startsWith("/img/") && method.equals("GET")) {
                File f = new File(images, URLDecoder.decode(path.substring(5), StandardCharsets.UTF_8));
                boolean ok = f.isFile() && images.equals(f.getParentFile());
                return file(r, ok ? Files.readAllBytes(f.toPath()) : null, "image/png", "max-age=86400");
            }
            if (path.equals("/ticket/attachment") && method.equals("GET")) {
                String[] parts = rawQuery.split("&");
                return file(r, store.attachment(parts[0], parts.length > 1 ? parts[1] : null), "image/jpeg", "no-store");
            }
            Object d = Store.UNKNOWN;
            String[] newSession = new String[1];
            if (path.equals("/support/ws/API.ashx") && method.equals("GET")) {
                Map<String, String> query = query(rawQuery);
                d = store.get(query.get("get"), query);
            } else if (path.startsWith("/support/ws/Apps.asmx/") && method.equals("POST")) {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                Object json = text.isEmpty() ? new HashMap<String, Object>() : Json.parse(text);
                if (!(json instanceof Map)) {
                    throw new IllegalArgumentException("the body is not a JSON object");
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> fields = (Map<String, Object>) json;
                d = store.post(path.substring(path.lastIndexOf('/') + 1), fields, session, newSession);
            }
            if (d == Store.UNKNOWN) {
                r.status = 404;
                r.body = ("{\"Message\":" + Json.write("Unknown method " + method + " " + path) + "}").getBytes(StandardCharsets.UTF_8);
                return r;
            }
            r.cookie = newSession[0];
            r.body = (d == Store.NO_D ? "{}" : "{\"d\":" + Json.write(d) + "}").getBytes(StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            r.status = 500;
            r.body = ("{\"Message\":" + Json.write(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
        }
        return r;
    }

    private static Reply file(Reply r, byte[] bytes, String type, String cache) {
        r.status = bytes == null ? 404 : 200;
        r.type = type;
        r.cache = cache;
        r.body = bytes == null ? new byte[0] : bytes;
        return r;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }
}
