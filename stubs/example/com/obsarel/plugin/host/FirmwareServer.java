// Replacement of the wristband vendor's firmware (OTA) server, which cannot be had here: a small
// HTTP server on localhost that serves its newest firmware version (GET /version) and image
// (GET /firmware) from the files in stubs/data/firmware.
package com.obsarel.plugin.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class FirmwareServer {
    private final HttpServer server;

    public FirmwareServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/version", exchange -> send(exchange, "/firmware/version.txt"));
        server.createContext("/firmware", exchange -> send(exchange, "/firmware/firmware.bin"));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void send(HttpExchange exchange, String file) throws IOException {
        byte[] body;
        try (InputStream in = FirmwareServer.class.getResourceAsStream(file)) {
            body = in.readAllBytes();
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
