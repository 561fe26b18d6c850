/*
 * Serves fixed byte bodies over HTTP on the loopback address, so tests fetch known content without
 * leaving the machine. The constructor binds and starts the server at once, url builds addresses
 * from the port actually bound, and stop shuts it down. Every request path is looked up in one map
 * shared by all requests, and every hit gets the same content type.
 */
package com.callerio.blackpinklyricswallpapers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

/** An HTTP server on the loopback interface: serves the given bodies by path, 404 for others. */
final class LoopbackServer {
    private final HttpServer server;

    LoopbackServer(final Map<String, byte[]> bodies, final String contentType) throws IOException {
        // Port 0 lets the system pick a free port, so callers must get the real one from url
        // rather than assume it.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // getPath drops any query string, so a request for /a?x=1 finds the body stored
                // under /a.
                byte[] body = bodies.get(exchange.getRequestURI().getPath());
                if (body == null) {
                    // A length of -1 sends the 404 with no body at all.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", contentType);
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                exchange.close();
            }
        });
        server.start();
    }

    String url(String path) {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + path;
    }

    void stop() {
        server.stop(0);
    }
}
