// Plain stand-in of the WeChat device API (a sign-in-like service, not rebuilt): on localhost it
// answers the three calls WeRunApi makes, /cgi-bin/token, /device/getqrcode and
// /device/authorize_device. It issues tokens, device ids and tickets it makes itself, and
// authorizes only a request that carries a token it issued for a device id it issued.
package com.obsarel.plugin.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeChatApiServer {
    private static final String INVALID_TOKEN = "{\"errcode\":40001,\"errmsg\":\"invalid credential\"}";

    private final HttpServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Set<String> deviceIds = ConcurrentHashMap.newKeySet();

    public WeChatApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/cgi-bin/token", exchange -> {
            // Any request gets a token here, with no check of appid or secret. Tokens are never
            // removed, so they never expire despite the 7200-second expires_in, unlike the real
            // service.
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.add(token);
            send(exchange, "{\"access_token\":\"" + token + "\",\"expires_in\":7200}");
        });
        server.createContext("/device/getqrcode", exchange -> {
            if (!tokens.contains(query(exchange, "access_token"))) {
                send(exchange, INVALID_TOKEN);
                return;
            }
            String deviceId = "gh_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            deviceIds.add(deviceId);
            String ticket = "ticket_" + UUID.randomUUID().toString().replace("-", "");
            send(exchange, "{\"base_resp\":{\"errcode\":0,\"errmsg\":\"ok\"},\"deviceid\":\"" + deviceId
                    + "\",\"qrticket\":\"" + ticket + "\"}");
        });
        server.createContext("/device/authorize_device", exchange -> {
            if (!tokens.contains(query(exchange, "access_token"))) {
                send(exchange, INVALID_TOKEN);
                return;
            }
            JSONArray answers = new JSONArray();
            try {
                JSONArray devices = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)).getJSONArray("device_list");
                for (int i = 0; i < devices.length(); i++) {
                    JSONObject device = devices.getJSONObject(i);
                    boolean known = deviceIds.contains(device.optString("id"));
                    answers.put(new JSONObject().put("base_info", new JSONObject().put("device_id", device.optString("id")))
                            .put("errcode", known ? 0 : 100002).put("errmsg", known ? "ok" : "invalid device id"));
                }
            } catch (JSONException e) {
                send(exchange, "{\"errcode\":47001,\"errmsg\":\"data format error\"}");
                return;
            }
            send(exchange, "{\"resp\":" + answers + "}");
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return "";
    }

    private static void send(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
