// Stand-in for the app's servers: HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443 that pick a stand-in by Host header, and GreenMail SMTP on 127.0.0.1:25.
package standins;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the stand-ins on loopback, where stubs/hosts sends the app's host names. Call
 * {@link #start()} before the app reaches a server; later calls do nothing. The servers stay up
 * for the rest of the JVM (under Robolectric: as long as the tests share one sandbox). The HTTPS
 * certificate is self-signed for the helpdesk hosts, made with the JDK's keytool into the trust
 * store that -Djavax.net.ssl.trustStore names (the pom sets it) when that file is missing.
 */
public final class StandIns {

    private static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<>();
    private static HttpServer http;
    private static HttpsServer https;
    private static GreenMail mail;
    private static PurchasesStandIn purchases;
    private static HelpdeskStandIn helpdesk;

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
        helpdesk = new HelpdeskStandIn();
        host("support-desk.example", helpdesk);
        host("helpdesk.zendesk.example", helpdesk);
        host("helpdesk.example", helpdesk);

        GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
            HttpsServer secure = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
            for (HttpServer s : new HttpServer[] {server, secure}) {
                s.createContext("/", StandIns::dispatch);
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "standins-http");
                    t.setDaemon(true);
                    return t;
                }));
                s.start();
            }
            http = server;
            https = secure;
            mail = smtp;
        } catch (IOException e) {
            smtp.stop();
            throw new UncheckedIOException(e);
        }
    }

    /** The HTTPS server's key: the trust store's self-signed entry, generated first if missing. */
    private static SSLContext tls() throws IOException {
        File store = new File(System.getProperty("javax.net.ssl.trustStore", "target/standins.p12"));
        String password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
        try {
            if (!store.exists()) {
                store.getAbsoluteFile().getParentFile().mkdirs();
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", password,
                        "-alias", "helpdesk", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=helpdesk.example",
                        "-ext", "SAN=dns:support-desk.example,dns:helpdesk.zendesk.example,dns:helpdesk.example")
                        .inheritIO().start();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(store)) {
                keys.load(in, password.toCharArray());
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** Stops the servers (GreenMail's threads would otherwise keep a plain JVM alive); start() starts them afresh. */
    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            https.stop(0);
            mail.stop();
            http = null;
            https = null;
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

    /** The helpdesk stand-in (support-desk.example, helpdesk.zendesk.example, helpdesk.example). */
    public static synchronized HelpdeskStandIn helpdesk() {
        start();
        return helpdesk;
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
