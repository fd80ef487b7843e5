// Stand-in plumbing shared by the app's online services run on this machine: an HTTPS server on loopback with the
// certificate the build makes (keytool, target/standin.p12, named by -Dstandin.keystore).
package standin.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public abstract class HttpsStandIn {
    protected HttpsServer server;

    /** Serves on 127.0.0.1:port (0 picks a free port). */
    public void start(int port) throws Exception {
        char[] pass = System.getProperty("standin.keystore.password", "standin").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, getClass().getSimpleName());
            t.setDaemon(true);
            return t;
        }));
        addContexts();
        server.start();
    }

    protected abstract void addContexts();

    /** A binary command API at path: a POSTed command (two bytes at least) goes to api; anything else, or a body
     * cut short, gets 400. */
    protected void commandApi(String path, CommandApi api) {
        server.createContext(path, ex -> {
            try {
                byte[] body = readAll(ex.getRequestBody());
                if (!"POST".equals(ex.getRequestMethod()) || body.length < 2)
                    reply(ex, 400, "text/plain", "POST a command".getBytes(StandardCharsets.UTF_8));
                else
                    api.handle(ex, body);
            } catch (RuntimeException e) { // a body cut short
                reply(ex, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    protected interface CommandApi {
        void handle(HttpExchange ex, byte[] body) throws IOException;
    }

    /** Whether the request's cookie of that name holds one of the sessions. */
    static boolean hasSession(HttpExchange ex, String cookie, Set<String> sessions) {
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList()))
            for (String c : h.split(";"))
                if (c.trim().startsWith(cookie + "=") && sessions.contains(c.trim().substring(cookie.length() + 1).replace("\"", "")))
                    return true;
        return false;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The port of an https URL given by a system property, e.g. the app's service URL setting. */
    public static int portOf(String property) {
        return java.net.URI.create(System.getProperty(property)).getPort();
    }

    static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean empty = body == null || body.length == 0 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, empty ? -1 : body.length);
        if (!empty) ex.getResponseBody().write(body);
        ex.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }
}
