// Stand-in for the web access name registry (POST https://<registry>/confirm.php?name=<name>) on
// loopback: answers each name with the phrase the app's name check looks for. Its certificate is
// self-signed; trustStore() is a key store holding it, for the JVM to trust as a phone trusts the
// real registry (javax.net.ssl.trustStore / trustStorePassword / trustStoreType).
package standin.registry;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class NameRegistry implements Closeable {
    public static final String STORE_PASSWORD = "standin";
    private static File storeFile;

    /** Names in use ("is already in use"), reserved ("is currently reserved for system use") and refused ("Invalid entry"). */
    public final Set<String> taken = ConcurrentHashMap.newKeySet();
    public final Set<String> reserved = ConcurrentHashMap.newKeySet();
    public final Set<String> invalid = ConcurrentHashMap.newKeySet();
    /** When set, every answer is "The database could not be accessed". */
    public volatile boolean databaseDown;
    /** Names asked, in order. */
    public final List<String> asked = Collections.synchronizedList(new ArrayList<>());

    private final HttpsServer server;

    public NameRegistry() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/confirm.php", this::confirm);
        server.start();
    }

    /** The value for the setting nasnavigator.nameRegistryUrl (the name is appended). */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/confirm.php?name=";
    }

    /** The PKCS12 key store holding the registry's certificate. */
    public static synchronized String trustStore() throws Exception {
        sslContext();
        return storeFile.getPath();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void confirm(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String name = "";
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("name=")) {
                name = URLDecoder.decode(pair.substring(5), "UTF-8");
            }
        }
        exchange.getRequestBody().readAllBytes();
        asked.add(name);
        String text;
        if (databaseDown) {
            text = "The database could not be accessed.";
        } else if (invalid.contains(name)) {
            text = "Invalid entry: " + name;
        } else if (taken.contains(name)) {
            text = "The name " + name + " is already in use.";
        } else if (reserved.contains(name)) {
            text = "The name " + name + " is currently reserved for system use.";
        } else {
            text = "The name " + name + " is not yet registered.";
        }
        byte[] bytes = ("<html><body>" + text + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A self-signed certificate for 127.0.0.1, made once per run with the JDK's keytool. */
    private static synchronized SSLContext sslContext() throws Exception {
        if (storeFile == null) {
            File file = new File(Files.createTempDirectory("registry-standin").toFile(), "registry.p12");
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "registry", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                    .redirectErrorStream(true).start();
            process.getInputStream().transferTo(OutputStream.nullOutputStream());
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            storeFile = file;
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(storeFile)) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
