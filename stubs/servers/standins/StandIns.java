// Stand-in for the app's servers: one HTTP server on 127.0.0.1:80 that picks a stand-in by Host header, and GreenMail SMTP on 127.0.0.1:25.
package standins;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Starts the stand-ins on loopback, where stubs/hosts sends the app's host names. Call
 * {@link #start()} before the app reaches a server; later calls do nothing. The servers stay up
 * for the rest of the JVM (under Robolectric: as long as the tests share one sandbox).
 */
public final class StandIns {

    private static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<>();
    private static HttpServer http;
    private static GreenMail mail;
    private static PurchasesStandIn purchases;

    private StandIns() {
    }

    public static synchronized void start() {
        if (http != null) {
            return;
        }
        purchases = new PurchasesStandIn();
        host("purchases.vendor.example", purchases);
        ContentStandIn content = new ContentStandIn(System.getProperty("standins.content", "stubs/content"));
        host("content.example", content);
        host("media.example", content);
        host("content.mobile.example", content);
        host("twitter.example", new TwitterStandIn());

        GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
            server.createContext("/", StandIns::dispatch);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standins-http");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            http = server;
            mail = smtp;
        } catch (IOException e) {
            smtp.stop();
            throw new UncheckedIOException(e);
        }
    }

    /** Stops both servers (GreenMail's threads would otherwise keep a plain JVM alive); start() starts them afresh. */
    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            mail.stop();
            http = null;
            mail = null;
        }
    }

    /** Serves HTTP requests whose Host header names {@code hostName} (any port) with {@code handler}. */
    public static void host(String hostName, HttpHandler handler) {
        HOSTS.put(hostName.toLowerCase(Locale.ROOT), handler);
    }

    /** The purchases stand-in (purchases.vendor.example). */
    public static synchronized PurchasesStandIn purchases() {
        start();
        return purchases;
    }

    /** The GreenMail server that receives the app's mail. */
    public static synchronized GreenMail mail() {
        start();
        return mail;
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            HttpHandler handler = HOSTS.get(host);
            if (handler == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                handler.handle(exchange);
            }
        } finally {
            exchange.close();
        }
    }
}
