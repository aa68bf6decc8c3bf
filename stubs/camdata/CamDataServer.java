/*
 * Stand-in for the camera data server, which can't be had here: the rider host's
 * /cam/dataset.json and /cam/config.json (AppHosts.CAM_DATASET_URL, CAM_CONFIG_URL).
 * It serves a folder's dataset.json and config.json over HTTPS on this machine's loopback,
 * port 443, with the certificate the build makes (target/stub-tls/server.p12). Each answer
 * carries an ETag made from the file's bytes; a request whose If-None-Match matches it gets 304.
 * The app reaches it through settings alone: the test JVM's hosts file maps the host to
 * loopback and its trust store holds the certificate (pom.xml).
 */
package camdata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CamDataServer implements AutoCloseable {
    private final File folder;
    private final HttpsServer server;

    public CamDataServer(File folder, File keyStore, String password)
            throws IOException, GeneralSecurityException {
        this.folder = folder;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/cam/", this::serve);
        server.start();
    }

    private void serve(HttpExchange ex) throws IOException {
        try (ex) {
            String name = ex.getRequestURI().getPath().substring("/cam/".length());
            File file = new File(folder, name);
            if (!(name.equals("dataset.json") || name.equals("config.json")) || !file.isFile()) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            String etag = "\"" + HexFormat.of().formatHex(sha256(body), 0, 8) + "\"";
            ex.getResponseHeaders().set("ETag", etag);
            if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
                ex.sendResponseHeaders(304, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] sha256(byte[] data) throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
