/*
 * Runs an HTTP server inside the test on a loopback port chosen by the system. Tests point the app
 * at it through real URLs. Build one, register paths with the chainable serve, build addresses
 * with url, and close it when done. Each registered path waits, adds the given headers and content
 * type, then streams the body in 4096-byte parts with short pauses.
 */
package com.miritix.donwilliams;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** A small HTTP server on 127.0.0.1 that stands for a stream or file server in the tests. */
final class TestServer implements AutoCloseable {
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port, and url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a sleeping handler run alongside other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Answers path with the body, after a pause, sending it in parts when asked. */
    TestServer serve(String path, String type, byte[] body, long delayMillis, String... headers) {
        server.createContext(path, exchange -> {
            try {
                Thread.sleep(delayMillis);
                // Headers come as name/value pairs; with an odd count the last name is skipped.
                for (int i = 0; i + 1 < headers.length; i += 2) {
                    exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
                }
                exchange.getResponseHeaders().add("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int at = 0; at < body.length; at += 4096) {
                        out.write(body, at, Math.min(4096, body.length - at));
                        out.flush();
                        // The pause per part is a tenth of the delay: 1500 ms gives 150 ms after
                        // each 4096 bytes.
                        Thread.sleep(delayMillis / 10);
                    }
                }
            } catch (InterruptedException | IOException e) {
                // On interruption or a write error the exchange is closed, so the client sees the
                // connection drop.
                exchange.close();
            }
        });
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
