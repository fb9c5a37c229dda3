// Stand-in for the forum server: a small HTTP server (the JDK's) that answers the app's calls from a
// data file (users with passwords, threads with their posts, guests online, the forum's flags) and
// its live sessions. Every answer is {"success", "message", "data"} in JSON.
package forumserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ForumServer {
    private final File dataFile;
    private final HttpServer server;
    private final String path;
    /** Session id to the signed-in user. */
    public final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();

    /**
     * Serves the data file, read anew for each call, at the host's port and path of url (port 0
     * takes a free one).
     */
    public ForumServer(File dataFile, URL url) throws IOException {
        this.dataFile = dataFile.getAbsoluteFile();
        path = url.getPath();
        server = HttpServer.create(new InetSocketAddress(url.getHost(), Math.max(url.getPort(), 0)), 0);
        server.createContext(path, this::handle);
        server.start();
    }

    /** The address the app is to call. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring(path.length());
        File file = new File(dataFile.getParentFile(), call);
        if (!call.isEmpty() && !call.contains("..") && file.isFile()) {
            answer(exchange, Files.readAllBytes(file.toPath()));
            return;
        }
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, JsonObject.class);
        }
        String session = session(exchange);
        JsonObject result = new JsonObject();
        JsonElement answer = null;
        switch (exchange.getRequestMethod() + " " + call) {
            case "GET config":
                answer = data.get("config");
                break;
            case "POST signin":
                Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JsonObject user = findUser(data, form.get("username"), form.get("password"));
                if (user != null) {
                    String id = UUID.randomUUID().toString();
                    sessions.put(id, user);
                    exchange.getResponseHeaders().add("Set-Cookie", "session=" + id + "; Path=" + path);
                    answer = new Gson().toJsonTree(id);
                } else {
                    result.addProperty("message", "Wrong user name or password.");
                }
                break;
            case "GET user":
                if (session != null) {
                    answer = sessions.get(session).deepCopy();
                    answer.getAsJsonObject().remove("password");
                } else {
                    result.addProperty("message", "Not signed in.");
                }
                break;
            case "POST signout":
                if (session != null) {
                    sessions.remove(session);
                    answer = new JsonObject();
                } else {
                    result.addProperty("message", "Not signed in.");
                }
                break;
            case "GET statistics":
                answer = statistics(data);
                break;
            default:
                result.addProperty("message", "Unknown call: " + exchange.getRequestMethod() + " " + call);
        }
        result.addProperty("success", answer != null);
        result.add("data", answer);
        answer(exchange, new Gson().toJson(result).getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject statistics(JsonObject data) {
        JsonObject figures = new JsonObject();
        JsonArray threads = data.getAsJsonArray("threads");
        JsonArray users = data.getAsJsonArray("users");
        JsonElement guests = data.get("guests");
        Set<String> writers = new HashSet<>();
        if (threads != null) {
            long posts = 0;
            for (JsonElement thread : threads) {
                for (JsonElement post : thread.getAsJsonObject().getAsJsonArray("posts")) {
                    posts++;
                    writers.add(post.getAsJsonObject().get("userId").getAsString());
                }
            }
            figures.addProperty("totalThreads", threads.size());
            figures.addProperty("totalPosts", posts);
        }
        if (users != null) {
            figures.addProperty("totalMembers", users.size());
            if (threads != null) {
                long active = 0;
                for (JsonElement user : users) {
                    if (writers.contains(user.getAsJsonObject().get("userId").getAsString())) {
                        active++;
                    }
                }
                figures.addProperty("activeMembers", active);
            }
        }
        if (users != null || guests != null) {
            long signedIn = new HashSet<>(sessions.values()).size();
            figures.addProperty("totalOnline", signedIn + (guests == null ? 0 : guests.getAsLong()));
        }
        if (guests != null) {
            figures.addProperty("guestOnline", guests.getAsLong());
        }
        return figures;
    }

    private static JsonObject findUser(JsonObject data, String name, String password) {
        JsonArray users = data.getAsJsonArray("users");
        for (int i = 0; users != null && i < users.size(); i++) {
            JsonObject user = users.get(i).getAsJsonObject();
            if (user.get("userName").getAsString().equals(name) && user.get("password").getAsString().equals(password)) {
                return user;
            }
        }
        return null;
    }

    /** The id of a live session named by the request's cookie, or null. */
    private String session(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";\\s*")) {
                if (cookie.startsWith("session=") && sessions.containsKey(cookie.substring(8))) {
                    return cookie.substring(8);
                }
            }
        }
        return null;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
