// Stands in for every remote server the app calls (its content and social back-ends, OneMap,
// Facebook Graph and Foursquare place search, the rating tracker, the foodie-wheel host and the
// image hosts). It runs on 127.0.0.1 as the app JVM's HTTP(S) proxy: plain requests arrive in
// absolute form, https ones as CONNECT and are answered over TLS with a local certificate.
// No request is ever forwarded: everything is served from the in-memory Store.
// Run in the foreground from the project root (seed data: stubs/server/data or -Dbackend.data):
//   java -cp <test classes>:<gson jar> -Dbackend.port=18080 -Dbackend.keystore=target/backend-keys.p12 backend.BackendServer
package backend;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class BackendServer {
    public static final String CONTENT_HOST = "api.food-portal.example";
    public static final String SOCIAL_HOST = "backend-app.example";
    private static final String RUNNING = "backend.running";

    public interface Handler {
        HttpResponse handle(HttpRequest r) throws Exception;
    }

    private static final Map<String, Handler> routes = new HashMap<String, Handler>();
    private static SSLContext tls;

    /**
     * Registers a handler. area is "app" (both API hosts; the social host's "/api" prefix is
     * dropped) or a host name; method "*" answers any method; a path segment "*" matches one
     * segment (an id).
     */
    public static void on(String method, String area, String path, Handler h) {
        routes.put(method + " " + area + path, h);
    }

    static {
        AppApi.register();
        ExternalApi.register();
    }

    /** Starts the server on a daemon thread unless one already listens (in any class loader). */
    public static synchronized void ensureStarted() {
        if (System.getProperty(RUNNING) != null) {
            return;
        }
        try {
            start(bind(), true);
        } catch (BindException e) {
            // the port is taken: a server started by another class loader answers there
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty(RUNNING, String.valueOf(port()));
    }

    public static void main(String[] args) throws Exception {
        ServerSocket ss = bind();
        System.setProperty(RUNNING, String.valueOf(port()));
        System.out.println("backend: listening on 127.0.0.1:" + port());
        start(ss, false).join();
    }

    static int port() {
        return Integer.getInteger("backend.port", 18080);
    }

    private static ServerSocket bind() throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port()), 100);
        Store.get();
        return ss;
    }

    private static Thread start(final ServerSocket ss, boolean daemon) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        final Socket s = ss.accept();
                        Thread c = new Thread(new Runnable() {
                            public void run() {
                                serve(s);
                            }
                        }, "backend-conn");
                        c.setDaemon(true);
                        c.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "backend-accept");
        t.setDaemon(daemon);
        t.start();
        return t;
    }

    private static void serve(Socket s) {
        try {
            s.setSoTimeout(60000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            HttpRequest r = HttpRequest.read(in, out, null);
            if (r == null) {
                return;
            }
            if (r.method.equals("CONNECT")) {
                String host = HttpRequest.stripPort(r.host.toLowerCase(Locale.ROOT));
                if (tls() == null) {
                    HttpResponse.text(502, "no key store").write(out);
                    return;
                }
                out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                SSLSocket ssl = (SSLSocket) tls().getSocketFactory().createSocket(s, host, s.getPort(), true);
                ssl.setUseClientMode(false);
                ssl.startHandshake();
                out = ssl.getOutputStream();
                r = HttpRequest.read(new BufferedInputStream(ssl.getInputStream()), out, host);
                if (r == null) {
                    return;
                }
            }
            dispatch(r).write(out);
        } catch (Exception e) {
            if (Boolean.getBoolean("backend.log")) {
                e.printStackTrace();
            }
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    static HttpResponse dispatch(HttpRequest r) {
        HttpResponse res;
        try {
            res = route(r);
        } catch (Exception e) {
            e.printStackTrace();
            res = HttpResponse.error(500, String.valueOf(e));
        }
        if (Boolean.getBoolean("backend.log")) {
            System.err.println("backend: " + r + " -> " + res.status);
        }
        return res;
    }

    private static HttpResponse route(HttpRequest r) throws Exception {
        String path = r.path;
        if (Images.isImage(path)) {
            return Images.serve(r);
        }
        String area = r.host;
        if (area.equals(CONTENT_HOST)) {
            area = "app";
        } else if (area.equals(SOCIAL_HOST)) {
            area = "app";
            if (path.startsWith("/api/")) {
                path = path.substring(4);
            }
        }
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        Handler h = find(r.method, area, path);
        if (h == null) {
            return HttpResponse.error(404, "no such endpoint: " + r.method + " " + r.host + r.path);
        }
        synchronized (Store.get()) {
            return h.handle(r);
        }
    }

    private static Handler find(String method, String area, String path) {
        String wild = path.lastIndexOf('/') > 0 ? path.substring(0, path.lastIndexOf('/')) + "/*" : null;
        for (String m : new String[]{method, "*"}) {
            Handler h = routes.get(m + " " + area + path);
            if (h == null && wild != null) {
                h = routes.get(m + " " + area + wild);
            }
            if (h != null) {
                return h;
            }
        }
        return null;
    }

    /** The last segment of the path (the id of ".../{id}" routes). */
    public static String lastSegment(HttpRequest r) {
        String p = r.path.endsWith("/") ? r.path.substring(0, r.path.length() - 1) : r.path;
        return HttpRequest.decode(p.substring(p.lastIndexOf('/') + 1));
    }

    private static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            String file = System.getProperty("backend.keystore", "target/backend-keys.p12");
            if (!new java.io.File(file).isFile()) {
                System.err.println("backend: key store " + file + " not found, https is not served");
                return null;
            }
            char[] pass = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
            FileInputStream in = new FileInputStream(file);
            try {
                ks.load(in, pass);
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, pass);
            // the first provider's TLS: under Robolectric that is Conscrypt, and the JDK's own TLS
            // cannot start there (its EC setup asks Conscrypt for curves it lacks)
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            tls = ctx;
        }
        return tls;
    }
}
