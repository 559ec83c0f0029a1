/*
 * STAND-IN for the PractiTest REST API (POST /api/v2/projects/{id}/runs.json), which these machines
 * cannot reach. It is not PractiTest: it records each request it receives, as one JSON line
 * (method, path, PTToken header, body), in a file, and answers with the id of the created run.
 *
 * Start: java stubs/practitest/PractiTestStandIn.java PORT RECORD_FILE
 * then point the setting practitest.api.url at http://127.0.0.1:PORT
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicInteger;

public class PractiTestStandIn {

    private static String quote(String text) {
        return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path record = Paths.get(args[1]);
        AtomicInteger runs = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            String line = "{\"method\":" + quote(exchange.getRequestMethod()) + ",\"path\":" + quote(path)
                    + ",\"token\":" + quote(exchange.getRequestHeaders().getFirst("PTToken"))
                    + ",\"body\":" + (body.isEmpty() ? "null" : body) + "}\n";
            synchronized (record) {
                Files.writeString(record, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            boolean isRun = "POST".equals(exchange.getRequestMethod()) && path.matches("/api/v2/projects/\\d+/runs\\.json");
            byte[] answer = (isRun ? "{\"data\":{\"id\":\"" + runs.incrementAndGet() + "\",\"type\":\"runs\"}}"
                    : "{\"errors\":[{\"title\":\"not found\"}]}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(isRun ? 200 : 404, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("PractiTest stand-in listening on 127.0.0.1:" + port);
    }
}
