package ch.wsl.batscope4.host;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.json.Json;

/**
 * Stand-in for the upload server: stores the sequences and WAVs that the uploaders POST to
 * http://localhost:PORT/upload in a folder, as ID.json and ID.wav.
 * Usage: UploadServer FOLDER [PORT, default 8765]
 */
public class UploadServer {

    public static void main(String[] args) throws IOException {
        start(args.length > 1 ? Integer.parseInt(args[1]) : 8765, Paths.get(args[0]));
    }

    public static HttpServer start(int port, Path folder) throws IOException {
        Files.createDirectories(folder);
        // The sequence each user sent last, which that user's next wav belongs to.
        Map<String, String> sequenceOfUser = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/upload", exchange -> {
            String answer;
            try (InputStream in = exchange.getRequestBody()) {
                answer = store(exchange.getRequestHeaders(), in.readAllBytes(), folder, sequenceOfUser);
            } catch (Exception e) {
                answer = Json.createObjectBuilder().add("status", "error").add("message", String.valueOf(e.getMessage())).build().toString();
            }
            byte[] bytes = answer.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    static String store(Headers headers, byte[] body, Path folder, Map<String, String> sequenceOfUser) throws IOException {
        String name = headers.getFirst("Batscope-User-Name");
        String email = headers.getFirst("Batscope-User-Email");
        if (name.isEmpty() || email.isEmpty()) {
            throw new IllegalArgumentException("User name and email are required");
        }
        String user = name + " <" + email + ">";
        String type = headers.getFirst("Batscope-Type");
        if ("sequence".equals(type)) {
            String id = Json.createReader(new StringReader(new String(body, ISO_8859_1))).readObject().get("id").toString();
            Files.write(folder.resolve(id + ".json"), body);
            sequenceOfUser.put(user, id);
            return "{\"status\":\"ok\",\"wav\":" + Files.exists(folder.resolve(id + ".wav")) + "}";
        }
        if ("wav".equals(type)) {
            String id = sequenceOfUser.remove(user);
            if (id == null) {
                throw new IllegalStateException("No sequence before this wav");
            }
            Files.write(folder.resolve(id + ".wav"), body);
            return "{\"status\":\"ok\"}";
        }
        throw new IllegalArgumentException("Unknown type: " + type);
    }
}
