package com.drabeza.businessaiassistant;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Stand-in for the model hosts (huggingface.co, modelscope.cn and their subdomains), which can't
 * be reached here: an HTTPS server on a loopback port that serves the files of a folder. It answers
 * 200 with the whole file, 206 with the rest for "Range: bytes=N-", 404 for a missing file, and a
 * redirect where one is set. Its certificate is made when it starts, and this JVM trusts it.
 */
public final class ModelHost implements AutoCloseable {
    private final HttpsServer server;
    private final Map<String, String> redirects = new ConcurrentHashMap<>();
    /** False answers a range request with 200 and the whole file, as a server without ranges. */
    volatile boolean ranges = true;
    /** Pause after each 64 KiB sent, as a slow network. */
    volatile long pauseMillis;
    /** The Range header of the last request, or null. */
    volatile String lastRange;

    public ModelHost(Path folder, int port) throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder()
            .addSubjectAlternativeName("localhost")
            .addSubjectAlternativeName("huggingface.co")
            .addSubjectAlternativeName("*.huggingface.co")
            .addSubjectAlternativeName("modelscope.cn")
            .addSubjectAlternativeName("*.modelscope.cn")
            .addSubjectAlternativeName("models.example.com")
            .build();
        HttpsURLConnection.setDefaultSSLSocketFactory(
            new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build().sslSocketFactory()
        );
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(
            new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext()
        ));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            lastRange = range;
            Path file = folder.resolve(path.substring(1)).normalize();
            if (redirects.containsKey(path)) {
                exchange.getResponseHeaders().set("Location", redirects.get(path));
                exchange.sendResponseHeaders(302, -1);
            } else if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                long length = Files.size(file);
                long offset = ranges && range != null && range.matches("bytes=\\d+-")
                    ? Long.parseLong(range.substring(6, range.length() - 1))
                    : 0L;
                if (offset > 0) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + offset + "-" + (length - 1) + "/" + length);
                }
                exchange.sendResponseHeaders(offset > 0 ? 206 : 200, length - offset);
                try (InputStream input = Files.newInputStream(file); OutputStream output = exchange.getResponseBody()) {
                    input.skipNBytes(offset);
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = input.read(buffer)) > 0) {
                        output.write(buffer, 0, read);
                        output.flush();
                        Thread.sleep(pauseMillis);
                    }
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Answers a request for path with a 302 to location. */
    public void redirect(String path, String location) {
        redirects.put(path, location);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
