// Stand-in for the update server (nas_app_info.xml and the files it names): a small HTTP server on 127.0.0.1.
package standin.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves {@code /nas_app_info.xml} with the three sections (drive data, images, EIStrings) and the
 * files they name: {@code /NASDrivePreference.zip} (NASDrivePreference.xml at its root),
 * {@code /EIStrings.zip} (EIStrings/versionEI.txt and EIStrings/strings-en.xml) and
 * {@code /images/<icon>.png}. Every reply carries Content-Length. Until something is offered each
 * section names the version bundled with the app (1.0.28, 1.0.3, 1.0.9), so no update is needed.
 */
public final class UpdateServer implements Closeable {
    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private String driveVersion = "1.0.28";
    private String imagesVersion = "1.0.3";
    private String eiStringsVersion = "1.0.9";
    private long driveSizeDelta;
    private long eiStringsSizeDelta;

    /** Starts listening on 127.0.0.1 at a free port. */
    public UpdateServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address the app reads through the setting nasnavigator.updateUrl. */
    public String infoUrl() {
        return base() + "/nas_app_info.xml";
    }

    /** Offers NAS model data: the given XML is served as NASDrivePreference.xml in the zip. */
    public synchronized void offerDriveData(String version, String driveXml) throws IOException {
        driveVersion = version;
        files.put("/NASDrivePreference.zip", zip("NASDrivePreference.xml", driveXml.getBytes(StandardCharsets.UTF_8)));
    }

    /** Offers error/info strings: versionEI.txt holds the version, strings-en.xml the given text. */
    public synchronized void offerEIStrings(String version, String stringsEnXml) throws IOException {
        eiStringsVersion = version;
        files.put("/EIStrings.zip", zip("EIStrings/versionEI.txt", (version + "\n").getBytes(StandardCharsets.UTF_8),
                "EIStrings/strings-en.xml", stringsEnXml.getBytes(StandardCharsets.UTF_8)));
    }

    /** Offers one NAS icon (PNG bytes) under the given image version. */
    public synchronized void offerImage(String version, String icon, byte[] png) {
        imagesVersion = version;
        files.put("/images/" + icon + ".png", png);
    }

    /** Makes the size named in nas_app_info.xml differ from the real length of a zip by delta. */
    public synchronized void misstateSize(String zipName, long delta) {
        if (zipName.startsWith("NASDrivePreference")) {
            driveSizeDelta = delta;
        } else {
            eiStringsSizeDelta = delta;
        }
    }

    /** The paths requested so far, in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private synchronized String info() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<nas_app_info>\n"
                + section("nas_drive_preference_information", driveVersion, "/NASDrivePreference.zip", driveSizeDelta)
                + " <nas_images_information><version>" + imagesVersion + "</version><binary_url>" + base()
                + "/images/</binary_url></nas_images_information>\n"
                + section("EIStrings_information", eiStringsVersion, "/EIStrings.zip", eiStringsSizeDelta)
                + "</nas_app_info>\n";
    }

    private String section(String tag, String version, String path, long sizeDelta) {
        byte[] zip = files.get(path);
        String body = "<version>" + version + "</version><binary_url>" + base() + path + "</binary_url>";
        if (zip != null) {
            body += "<size>" + (zip.length + sizeDelta) + "</size><md5checksum>" + md5(zip) + "</md5checksum>";
        }
        return " <" + tag + ">" + body + "</" + tag + ">\n";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        byte[] body;
        synchronized (this) {
            body = path.equals("/nas_app_info.xml") ? info().getBytes(StandardCharsets.UTF_8) : files.get(path);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] zip(Object... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) namesAndContents[i]));
                zip.write((byte[]) namesAndContents[i + 1]);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
