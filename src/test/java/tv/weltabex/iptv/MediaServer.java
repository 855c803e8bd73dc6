/*
 * Serves test media over HTTP on a loopback port chosen at bind time. Every request is counted by
 * its path, and the last path segment then picks a classpath resource under /media. A missing
 * resource gets a 404 with no body. Otherwise the full length is declared up front and the body
 * trickles out in 4096-byte chunks with 10 ms sleeps, so playback takes real time.
 */
package tv.weltabex.iptv;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * A local HTTP server on 127.0.0.1 for the tests. Any path serves the shipped file of the same last
 * name from src/test/resources/media, 4 KiB every 10 ms; paths under /stall/ stall after the
 * first bytes.
 * It counts the requests for each path.
 */
final class MediaServer implements AutoCloseable {
    private final HttpServer server;
    final Map<String, Integer> requests = new ConcurrentHashMap<>();

    MediaServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so a stalled response doesn't hold up
        // other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The count is taken before the lookup, so 404 answers are counted too.
            requests.merge(path, 1, Integer::sum);
            InputStream file = MediaServer.class.getResourceAsStream("/media/" + path.substring(path.lastIndexOf('/') + 1));
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = file.readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                // Under /stall/ the handler writes 1880 bytes and then sleeps 60 s, leaving the
                // client buffering; the catch below swallows any write failure or interrupt.
                if (path.startsWith("/stall/")) {
                    output.write(body, 0, 1880);
                    output.flush();
                    Thread.sleep(60_000);
                }
                for (int offset = 0; offset < body.length; offset += 4096) {
                    output.write(body, offset, Math.min(4096, body.length - offset));
                    output.flush();
                    Thread.sleep(10);
                }
            } catch (Exception ignored) {
            }
        });
        server.start();
    }

    /**
     * Port 0 was bound, so the real port is read from the running server.
     */
    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
