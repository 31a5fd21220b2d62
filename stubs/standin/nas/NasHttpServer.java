// Stand-in for the NAS's web interfaces on its (loopback) IP: JSON-RPC over HTTPS
// (POST https://<ip>/nasapi/, port 443) for a NAS with the new interface, or the form interface
// (POST http://<ip>/dynamic.pl, port 80) for a NAS reported as the old interface.
package standin.nas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class NasHttpServer implements Closeable {
    private static final char[] STORE_PASS = "standin".toCharArray();
    private static final Map<String, KeyStore> keyStores = new HashMap<>();

    /** The account the NAS accepts. */
    public volatile String user = "admin";
    public volatile String password = "password";
    /** The NAS's MAC address; the web access key it holds once a name is registered derives from it. */
    public volatile String mac = "00:11:22:33:44:55";
    /** Methods / bufactions asked, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** The form interface's settings actions (Setting Navi). */
    public final FormSettingsHandler formSettings = new FormSettingsHandler(this);
    /** Web access service settings of the JSON-RPC interface (NAS menu). */
    public final WebaxsServiceHandler webaxsService = new WebaxsServiceHandler();
    /** The JSON-RPC calls of the Setting Navi wizard (JSON NAS). */
    public final WizardApiHandler wizardApi = new WizardApiHandler(this);

    private final HttpServer server;

    /** jsonApi: HTTPS JSON-RPC on port 443; otherwise the form interface on port 80. */
    public NasHttpServer(String ip, boolean jsonApi) throws Exception {
        if (jsonApi) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(ip, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(ip)));
            https.createContext("/nasapi/", this::nasApi);
            server = https;
        } else {
            server = HttpServer.create(new InetSocketAddress(ip, 80), 0);
            server.createContext("/dynamic.pl", this::dynamic);
        }
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void nasApi(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            JSONObject request = new JSONObject(body(exchange));
            String method = request.getString("method");
            JSONObject params = request.optJSONObject("params");
            requests.add(method);
            reply.put("id", Integer.parseInt(request.getString("id")));
            if (wizardApi.handle(method, params, reply)) {
                send(exchange, reply.toString());
                return;
            }
            JSONObject result = new JSONObject();
            switch (method) {
                case "get_api_version":
                    result.put("version", "1.10");
                    break;
                case "Auth.login":
                    if (!user.equals(params.getString("username")) || !password.equals(params.getString("password"))) {
                        reply.put("error", new JSONObject().put("code", 401).put("message", "login failed"));
                        break;
                    }
                    // Every login gets the same uid and session id, and no other method checks
                    // them, where a real NAS issues a session per login and refuses calls without
                    // a valid one.
                    result.put("uid", 1).put("sid", "standin-session");
                    break;
                case "Auth.logout":
                    break;
                case "webaxs.detail_service":
                    result = webaxsService.handle(method);
                    break;
                default:
                    reply.put("error", new JSONObject().put("code", -32601).put("message", "method not found"));
            }
            if (!reply.has("error")) {
                reply.put("result", result);
            }
        } catch (Exception e) {
            // Any failure, such as bad JSON or a missing or non-numeric id, is answered with an
            // empty object and status 200, where JSON-RPC calls for an error object.
            reply = new JSONObject();
        }
        send(exchange, reply.toString());
    }

    private void dynamic(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body(exchange).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String action = String.valueOf(form.get("bufaction"));
        requests.add(action);
        JSONObject reply = new JSONObject();
        try {
            JSONObject mine = formSettings.handle(action, form);
            if (mine != null) {
                send(exchange, mine.toString());
                return;
            }
            JSONArray data = new JSONArray();
            boolean success = true;
            if ("verifyLogin".equals(action)) {
                success = user.equals(form.get("user")) && password.equals(form.get("password"));
                if (success) {
                    // A fixed sid that no later action checks, where a real NAS gives each login
                    // its own session.
                    data.put(new JSONObject().put("sid", "standinsid").put("pageMode", "0"));
                }
            } else {
                success = false;
            }
            reply.put("success", success).put("errors", new JSONArray()).put("data", data);
        } catch (Exception e) {
            reply = new JSONObject();
        }
        send(exchange, reply.toString());
    }

    private static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A self-signed certificate for ip, in date, made once per run with the JDK's keytool. */
    private static synchronized SSLContext sslContext(String ip) throws Exception {
        KeyStore keyStore = keyStores.get(ip);
        if (keyStore == null) {
            File dir = Files.createTempDirectory("nas-standin").toFile();
            File file = new File(dir, "nas.p12");
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "nas", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + ip, "-ext", "SAN=ip:" + ip, "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", new String(STORE_PASS), "-keypass", new String(STORE_PASS))
                    .redirectErrorStream(true).start();
            process.getInputStream().transferTo(OutputStream.nullOutputStream());
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(file)) {
                store.load(in, STORE_PASS);
            }
            keyStore = store;
            keyStores.put(ip, store);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASS);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
