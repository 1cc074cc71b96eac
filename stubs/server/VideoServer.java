package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's video server, on this machine. GET /search?sort=&q=&order=&page=&per_page=
 * answers {"repos": [...]} from a JSON file of videos, read anew on each request: sorted by id
 * (newest first with order=desc), filtered by q in the title, sliced into 1-based pages. Any other
 * path serves the file of that name beside the JSON file, such as a thumbnail. Relative
 * video_thumbnail and video_url values are answered as URLs on this server.
 */
public class VideoServer {
    private final HttpServer http;
    private final File videos;

    public VideoServer(File videos, int port) throws IOException {
        this.videos = videos;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(videos.getParentFile(), path);
        byte[] body;
        if (path.equals("/search")) {
            body = search(exchange.getRequestURI().getRawQuery(),
                    "http://" + exchange.getRequestHeaders().getFirst("Host") + "/");
        } else if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] search(String rawQuery, String base) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String q = params.getOrDefault("q", "").toLowerCase();
        List<JsonObject> found = new ArrayList<>();
        try (FileReader reader = new FileReader(videos, StandardCharsets.UTF_8)) {
            for (JsonElement video : JsonParser.parseReader(reader).getAsJsonArray()) {
                JsonObject o = video.getAsJsonObject();
                if (o.get("video_title").getAsString().toLowerCase().contains(q))
                    found.add(o);
            }
        }
        Comparator<JsonObject> byId = Comparator.comparingInt(o -> o.get("id").getAsInt());
        found.sort("desc".equals(params.get("order")) ? byId.reversed() : byId);
        int perPage = Integer.parseInt(params.getOrDefault("per_page", "25"));
        int from = (Integer.parseInt(params.getOrDefault("page", "1")) - 1) * perPage;
        JsonArray page = new JsonArray();
        for (JsonObject o : found.subList(Math.min(from, found.size()), Math.min(from + perPage, found.size()))) {
            for (String key : new String[]{"video_thumbnail", "video_url"}) {
                String value = o.has(key) ? o.get(key).getAsString() : "";
                if (!value.isEmpty() && !value.startsWith("http"))
                    o.addProperty(key, base + value);
            }
            page.add(o);
        }
        JsonObject answer = new JsonObject();
        answer.add("repos", page);
        return answer.toString().getBytes(StandardCharsets.UTF_8);
    }
}
