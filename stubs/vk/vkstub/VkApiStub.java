/*
 * Stand-in for the VK API (api.vk.com can't be reached here), for the tests and the start only.
 * An HTTP server on 127.0.0.1 answers wall.get (v=3.0 form), groups.getById and users.get from
 * the communities, posts and users in stubs/vk-data.json, to which a caller can add posts; a
 * request with a token needs the right sig. Any other path answers stubs/photo.png, so every
 * picture loads. Once per JVM it sends every https URL here, keeping its path and query.
 */
package vkstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class VkApiStub {
    private static VkApiStub instance;
    private final HttpServer server;
    private JSONObject data;
    private volatile boolean offline;
    /** Path and query of every API request, in the order they came. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /** The one server of this JVM, with its data as the file gives it. */
    public static synchronized VkApiStub start() throws IOException {
        if (instance == null) {
            instance = new VkApiStub();
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    if (instance.offline) throw new ConnectException("no connection");
                    return new URL("http", "127.0.0.1", instance.server.getAddress().getPort(), u.getFile()).openConnection();
                }
            });
        }
        instance.reset();
        return instance;
    }

    private VkApiStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void reset() throws IOException {
        try (InputStreamReader in = new InputStreamReader(new FileInputStream("stubs/vk-data.json"), "UTF-8")) {
            data = (JSONObject) new JSONParser().parse(in);
        } catch (org.json.simple.parser.ParseException e) {
            throw new IOException(e);
        }
        requests.clear();
        offline = false;
    }

    /** While set, every https request fails as with no network. */
    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    /** Adds a post, dated now, to the community's wall and returns its id. */
    @SuppressWarnings("unchecked")
    public synchronized long addPost(long gid, long fromId, String text) {
        JSONArray posts = (JSONArray) find("groups", "gid", "" + gid).get("posts");
        long id = 0;
        for (Object p : posts) id = Math.max(id, (Long) ((JSONObject) p).get("id"));
        JSONObject post = new JSONObject();
        post.put("id", id + 1);
        post.put("from_id", fromId);
        post.put("date", System.currentTimeMillis() / 1000);
        post.put("text", text);
        posts.add(post);
        return id + 1;
    }

    private JSONObject find(String list, String key, String value) {
        for (Object o : (JSONArray) data.get(list))
            if (value != null && value.equals(String.valueOf(((JSONObject) o).get(key)))) return (JSONObject) o;
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        byte[] body;
        if (path.startsWith("/method/")) {
            String query = ex.getRequestURI().getRawQuery();
            requests.add(path + "?" + query);
            Object response;
            synchronized (this) {
                response = answer(path.substring(8), path + "?" + query);
            }
            body = JSONObject.toJSONString(response instanceof Integer ? error((Integer) response)
                    : single("response", response)).getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else {
            body = Files.readAllBytes(Paths.get("stubs/photo.png"));
            ex.getResponseHeaders().set("Content-Type", "image/png");
        }
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The response's value, or an Integer: the VK error code. */
    @SuppressWarnings("unchecked")
    private Object answer(String method, String request) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : request.substring(request.indexOf('?') + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        JSONObject user = find("users", "access_token", params.get("access_token"));
        if (params.containsKey("access_token")) {
            int sig = request.lastIndexOf("&sig=");
            if (user == null || sig < 0 || !md5(request.substring(0, sig) + user.get("secret")).equals(params.get("sig")))
                return 5;
        }
        JSONArray result = new JSONArray();
        if (method.equals("wall.get")) {
            String gid = params.get("owner_id").substring(1);
            JSONObject group = find("groups", "gid", gid);
            if (group == null) return 100;
            if (group.containsKey("is_closed")) return 15;
            if (group.containsKey("wall_needs_sign_in") && user == null) return 8;
            String filter = params.get("filter");
            List<JSONObject> posts = new ArrayList<>();
            for (Object o : (JSONArray) group.get("posts")) {
                boolean own = String.valueOf(((JSONObject) o).get("from_id")).equals("-" + gid);
                if ("owner".equals(filter) ? own : !"others".equals(filter) || !own) posts.add((JSONObject) o);
            }
            posts.sort((a, b) -> Long.compare((Long) b.get("id"), (Long) a.get("id")));
            result.add(posts.size());
            // A wall.get without count fails here with a NumberFormatException, unlike VK, which
            // defaults count to 20.
            result.addAll(posts.subList(0, Math.min(posts.size(), Integer.parseInt(params.get("count")))));
        } else if (method.equals("groups.getById")) {
            String id = params.get("group_id");
            JSONObject group = find("groups", id.matches("\\d+") ? "gid" : "screen_name", id);
            if (group == null) return 100;
            JSONObject row = new JSONObject(group);
            row.remove("posts");
            if (!String.valueOf(params.get("fields")).contains("members_count")) row.remove("members_count");
            result.add(row);
        } else if (method.equals("users.get")) {
            JSONObject found = params.containsKey("user_ids") ? find("users", "uid", params.get("user_ids")) : user;
            if (found == null) return 113;
            JSONObject row = new JSONObject(found);
            row.remove("access_token");
            row.remove("secret");
            result.add(row);
        } else {
            return 3;
        }
        return result;
    }

    private static JSONObject error(int code) {
        // error_msg here is only "error" followed by the code, whereas VK gives a descriptive
        // message and also returns request_params in the error object.
        JSONObject error = single("error_code", code);
        error.put("error_msg", "error " + code);
        return single("error", error);
    }

    @SuppressWarnings("unchecked")
    private static JSONObject single(String key, Object value) {
        JSONObject o = new JSONObject();
        o.put(key, value);
        return o;
    }

    private static String md5(String text) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
