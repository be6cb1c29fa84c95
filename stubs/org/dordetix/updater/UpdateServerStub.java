/*
 * Stand-in for the update server updates.example, which can't be reached from here.
 * It answers GET /power/ptd_patches/<name> with the bytes of <name> from a folder, and 404
 * for a file the folder doesn't hold. Name it as the HTTP proxy of `update` or `update-test`
 * (127.0.0.1 and its port): through a proxy the request carries the full URL, so the
 * updater's URLs stay as they are.
 *
 * Start: java stubs/org/dordetix/updater/UpdateServerStub.java <folder> <port>
 */
package org.dordetix.updater;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServerStub {

    private static final String PATCH_PATH = "/power/ptd_patches/";

    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATCH_PATH, exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring(PATCH_PATH.length()));
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " as updates.example on 127.0.0.1:" + server.getAddress().getPort());
    }
}
