package com.dalnofen.aroma.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the diagnostics server, which can't be had here. Listens on 127.0.0.1 only.
 * {@code POST /api/diagnostics/events} stores one JSON event and answers {"id": n};
 * {@code POST /api/diagnostics/events/<id>/attachments} stores the body with its X-File-Name and
 * Content-Type under that event (404 for an unknown event). What arrived stays in {@link #events}
 * and {@link #attachments}. {@link #attachmentsToAccept} makes it refuse attachments (503) once
 * that many more were stored.
 */
public final class DiagnosticsServerStandIn {
    private static final String PATH = "/api/diagnostics/events";

    public static final class Attachment {
        public final long eventId;
        public final String fileName;
        public final String contentType;
        public final byte[] bytes;

        Attachment(long eventId, String fileName, String contentType, byte[] bytes) {
            this.eventId = eventId;
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** Event i has the id i + 1. */
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    public final List<Attachment> attachments = new CopyOnWriteArrayList<>();
    public volatile int attachmentsToAccept = Integer.MAX_VALUE;
    private final HttpServer server;

    public DiagnosticsServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream input = exchange.getRequestBody()) {
            body = input.readAllBytes();
        }
        String rest = exchange.getRequestURI().getPath().substring(PATH.length());
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "{}");
            } else if (rest.isEmpty() || rest.equals("/")) {
                events.add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                answer(exchange, 201, "{\"id\":" + events.size() + "}");
            } else if (rest.matches("/\\d+/attachments")) {
                long eventId = Long.parseLong(rest.split("/")[1]);
                if (eventId < 1 || eventId > events.size()) {
                    answer(exchange, 404, "{}");
                } else if (attachmentsToAccept <= 0) {
                    answer(exchange, 503, "{}");
                } else {
                    attachmentsToAccept--;
                    String name = exchange.getRequestHeaders().getFirst("X-File-Name");
                    attachments.add(new Attachment(eventId,
                            name == null ? "" : URLDecoder.decode(name, "UTF-8"),
                            exchange.getRequestHeaders().getFirst("Content-Type"), body));
                    answer(exchange, 201, "{\"id\":" + attachments.size() + "}");
                }
            } else {
                answer(exchange, 404, "{}");
            }
        } catch (Exception e) {
            answer(exchange, 400, "{}");
        }
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
