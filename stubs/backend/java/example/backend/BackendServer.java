/*
 * Stand-in for the app's backend and the hosts around it, kept in memory:
 * - https://bnet.api.example/bn/...  the API that DataManager calls (users with passwords, posts,
 *   likes, comments, follows, "ru" report lists, profile edits);
 * - https://storage.example/bnuser/<user>.jpg  the blob store a profile picture is PUT to (with the
 *   token from getImageToken) and read from; assets.example serves the same pictures;
 * - http://assets.example/appstatus/<package>.json and /apps.json  the app-status and apps JSON;
 * - https://farmN.staticflickr.com/<server>/<id>_<secret>[_n|_z|_c|_b].jpg  small generated JPEGs;
 * - https://pages.example/...  the pages posts link to (og:title, og:image), privacy and terms.
 * Every answer is computed from the state loaded from the seed file (stubs/backend/seed.json);
 * a bad request gets an HTTP error status. Nothing is stored on disk.
 * Settings (system properties): backend.ip (127.0.0.1), backend.keystore (target/https/server.p12,
 * PKCS12, password changeit), backend.seed (stubs/backend/seed.json). It listens on backend.ip:443
 * (TLS) and backend.ip:80 (plain) and routes by the Host header.
 * Run alone (as root, from the project root; the keystore needs a SAN for every host name):
 *   javac -d /tmp/backend stubs/backend/java/example/backend/*.java
 *   java -cp /tmp/backend -Dbackend.keystore=target/https/server.p12 example.backend.BackendServer
 * and map the host names to backend.ip (hosts file or curl --resolve ...:443:127.0.0.1 -k).
 */
package example.backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Every request on either port goes through handle, which drops any port from the Host header and
 * calls route while holding the BackendServer class lock, so all handlers work on the one shared
 * in-memory state map one request at a time. route picks a handler by host and path, and requests
 * to the API host go on to api, which needs an auth header and accepts only a JSON object as a
 * POST body. A Fail thrown at any depth becomes a JSON error body carrying that Fail's status, and
 * any other runtime exception becomes a 500 reply.
 */
public final class BackendServer {
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Pattern PICTURE = Pattern.compile("/bnuser/([^/]+)\\.jpg");
    private static final Pattern STATUS = Pattern.compile("/appstatus/([^/]+)\\.json");
    private static final Pattern FLICKR_HOST = Pattern.compile("farm[1-9]\\.staticflickr\\.com");
    private static final Pattern FLICKR = Pattern.compile("/\\d+/(\\d+)_[A-Za-z0-9]+(_[nzcb])?\\.jpg");
    private static final Pattern USER_NAME = Pattern.compile("[A-Za-z0-9_.-]{3,30}");
    private static final String JSON = "application/json; charset=UTF-8";

    private static boolean started;
    private static long lastId;
    private static Map<String, Object> state;
    private static final Map<String, byte[]> pictures = new HashMap<>();
    private static final Map<String, String> pictureTypes = new HashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static final Map<String, byte[]> jpegs = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private BackendServer() {
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("backend stand-in on " + System.getProperty("backend.ip", "127.0.0.1") + ":443 and :80");
        Thread.currentThread().join();
    }

    /** Binds both ports once per JVM; later calls do nothing. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        if (state == null) {
            reset();
        }
        jpeg("0"); // fails early if javax.imageio cannot write JPEG
        try {
            InetAddress ip = InetAddress.getByName(System.getProperty("backend.ip", "127.0.0.1"));
            HttpsServer https = HttpsServer.create(new InetSocketAddress(ip, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            HttpServer http = HttpServer.create(new InetSocketAddress(ip, 80), 50);
            for (HttpServer server : new HttpServer[]{https, http}) {
                server.createContext("/", BackendServer::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "backend-stand-in");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
            }
            started = true;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("backend stand-in could not start", e);
        }
    }

    /** Reloads the seed file and forgets uploaded pictures and upload tokens. */
    @SuppressWarnings("unchecked")
    public static synchronized void reset() {
        String seed = System.getProperty("backend.seed", "stubs/backend/seed.json");
        try {
            state = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(Paths.get(seed)), UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pictures.clear();
        pictureTypes.clear();
        tokens.clear();
    }

    /**
     * The live state, shaped like seed.json ("users", "posts", "comments", "pages", "status",
     * "apps"); a test may change it (synchronize on BackendServer.class while the app runs).
     */
    public static synchronized Map<String, Object> state() {
        if (state == null) {
            reset();
        }
        return state;
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("backend.keystore", "target/https/server.p12")))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        // Robolectric registers Conscrypt in the test JVM; the JDK's HttpsServer then needs its engine.
        SSLContext context = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private record Reply(int status, String type, byte[] body) {
    }

    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) {
                throw new Fail(400, "no Host header");
            }
            host = host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            synchronized (BackendServer.class) {
                reply = route(host, ex.getRequestMethod(), ex.getRequestURI(), ex.getRequestHeaders(), body);
            }
        } catch (Fail f) {
            reply = json(f.status, Map.of("error", f.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = json(500, Map.of("error", String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private static Reply json(int status, Object value) {
        return new Reply(status, JSON, Json.write(value).getBytes(UTF_8));
    }

    private static void need(String method, String wanted) {
        if (!method.equals(wanted)) {
            throw new Fail(405, method + " not allowed");
        }
    }

    private static Reply route(String host, String method, URI uri, Headers headers, byte[] body) {
        String path = uri.getPath();
        Matcher m;
        if (host.equals("bnet.api.example") && path.startsWith("/bn/")) {
            return json(200, api(method, path.substring(4), query(uri.getRawQuery()), headers, body));
        }
        if ((host.equals("storage.example") || host.equals("assets.example")) && (m = PICTURE.matcher(path)).matches()) {
            return picture(host, method, m.group(1), uri.getRawQuery(), headers, body);
        }
        if (host.equals("assets.example") && path.equals("/apps.json")) {
            need(method, "GET");
            return json(200, Map.of("entries", list(state, "apps")));
        }
        if (host.equals("assets.example") && (m = STATUS.matcher(path)).matches()) {
            need(method, "GET");
            Object status = object(state, "status").get(m.group(1));
            if (status == null) {
                throw new Fail(404, "no status for " + m.group(1));
            }
            return json(200, status);
        }
        if (FLICKR_HOST.matcher(host).matches() && (m = FLICKR.matcher(path)).matches()) {
            need(method, "GET");
            return new Reply(200, "image/jpeg", jpeg(m.group(1)));
        }
        if (host.equals("pages.example") && object(state, "pages").get(path) instanceof Map) {
            need(method, "GET");
            return new Reply(200, "text/html; charset=UTF-8", page(object(object(state, "pages"), path)).getBytes(UTF_8));
        }
        throw new Fail(404, "nothing at " + host + path);
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8);
                q.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }
        return q;
    }

    // ---------------------------------------------------------------- state helpers

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> m, String key) {
        if (!(m.get(key) instanceof List)) {
            m.put(key, new ArrayList<>());
        }
        return (List<Object>) m.get(key);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> maps(String key) {
        return (List<Map<String, Object>>) (List<?>) list(state, key);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Map<String, Object> m, String key) {
        if (!(m.get(key) instanceof Map)) {
            m.put(key, new LinkedHashMap<>());
        }
        return (Map<String, Object>) m.get(key);
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    private static Map<String, Object> find(String key, String field, String value) {
        for (Map<String, Object> item : maps(key)) {
            if (str(item, field).equals(value)) {
                return item;
            }
        }
        return null;
    }

    private static Map<String, Object> user(String un) {
        Map<String, Object> user = find("users", "un", un);
        if (user == null) {
            throw new Fail(404, "no user " + un);
        }
        return user;
    }

    private static Map<String, Object> post(String pid) {
        Map<String, Object> post = find("posts", "_id", pid);
        if (post == null) {
            throw new Fail(404, "no post " + pid);
        }
        return post;
    }

    private static boolean follows(String follower, String followee) {
        Map<String, Object> user = follower == null ? null : find("users", "un", follower);
        return user != null && list(user, "following").contains(followee);
    }

    private static String newId(String prefix) {
        return prefix + String.format("%08d", ++lastId);
    }

    private static Map<String, Object> userJson(Map<String, Object> u, boolean withEmail) {
        String un = str(u, "un");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("_id", str(u, "_id"));
        m.put("un", un);
        m.put("nm", str(u, "nm"));
        m.put("pc", maps("posts").stream().filter(p -> str(p, "un").equals(un)).count());
        if (withEmail) {
            m.put("em", str(u, "em"));
        }
        m.put("fwd", maps("users").stream().filter(f -> list(f, "following").contains(un)).count());
        m.put("fwg", list(u, "following").size());
        m.put("bio", str(u, "bio"));
        m.put("loc", str(u, "loc"));
        m.put("url", str(u, "url"));
        return m;
    }

    private static Map<String, Object> postJson(Map<String, Object> p) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String key : new String[]{"_id", "un", "txt", "lnk", "nm", "ct", "ln"}) {
            m.put(key, str(p, key));
        }
        m.put("lk", list(p, "likes").size());
        m.put("cm", maps("comments").stream().filter(c -> str(c, "pid").equals(str(p, "_id"))).count());
        m.put("ru", list(p, "ru"));
        return m;
    }

    // ---------------------------------------------------------------- request helpers

    private static String param(Map<String, List<String>> q, String key) {
        List<String> values = q.get(key);
        if (values == null || values.get(0).trim().isEmpty()) {
            throw new Fail(400, "missing " + key);
        }
        return values.get(0);
    }

    private static <T> List<T> page(List<T> all, Map<String, List<String>> q) {
        int count, skip;
        try {
            count = Integer.parseInt(param(q, "count"));
            skip = Integer.parseInt(param(q, "skip"));
        } catch (NumberFormatException e) {
            throw new Fail(400, "bad count or skip");
        }
        if (count < 1 || count > 100 || skip < 0) {
            throw new Fail(400, "bad count or skip");
        }
        return new ArrayList<>(all.subList(Math.min(skip, all.size()), Math.min(all.size(), skip + count)));
    }

    private static String opt(Map<String, Object> in, String key) {
        Object v = in.get(key);
        if (v != null && !(v instanceof String)) {
            throw new Fail(400, key + " is not a string");
        }
        return (String) v;
    }

    private static String text(Map<String, Object> in, String key) {
        String v = opt(in, key);
        if (v == null || v.trim().isEmpty()) {
            throw new Fail(400, "missing " + key);
        }
        return v;
    }

    private static boolean flag(Map<String, Object> in, String key) {
        if (!(in.get(key) instanceof Boolean)) {
            throw new Fail(400, key + " is not a boolean");
        }
        return (Boolean) in.get(key);
    }

    private static String header(Headers headers, String key) {
        String v = headers.getFirst(key);
        if (v == null || v.trim().isEmpty()) {
            throw new Fail(400, "missing header " + key);
        }
        return v;
    }

    // ---------------------------------------------------------------- the API

    private static Object api(String method, String endpoint, Map<String, List<String>> q, Headers headers, byte[] body) {
        if (headers.getFirst("auth") == null) {
            throw new Fail(401, "missing header auth");
        }
        Map<String, Object> in = null;
        if (method.equals("POST")) {
            Object parsed;
            try {
                parsed = Json.parse(new String(body, UTF_8));
            } catch (IllegalArgumentException e) {
                throw new Fail(400, e.getMessage());
            }
            if (!(parsed instanceof Map)) {
                throw new Fail(400, "body is not a JSON object");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) parsed;
            in = map;
        }
        String viewer = headers.getFirst("un");
        switch (endpoint) {
            case "checkUserName": {
                need(method, "GET");
                String name = param(q, "uname");
                return Map.of("av", maps("users").stream().noneMatch(u -> str(u, "un").equalsIgnoreCase(name)));
            }
            case "createUser": {
                need(method, "POST");
                String un = text(in, "un"), pw = text(in, "pw");
                if (!USER_NAME.matcher(un).matches() || pw.length() < 6) {
                    throw new Fail(400, "user name or password too short or not allowed");
                }
                if (maps("users").stream().anyMatch(u -> str(u, "un").equalsIgnoreCase(un))) {
                    throw new Fail(409, "user name taken");
                }
                Map<String, Object> user = new LinkedHashMap<>();
                user.put("_id", newId("u"));
                user.put("un", un);
                user.put("pw", pw);
                user.put("nm", opt(in, "nm") == null ? "" : opt(in, "nm"));
                user.put("em", opt(in, "em") == null ? "" : opt(in, "em"));
                user.put("did", opt(in, "did"));
                user.put("following", new ArrayList<>());
                maps("users").add(user);
                return userJson(user, true);
            }
            case "loginUser": {
                need(method, "POST");
                String un = text(in, "un"), pw = text(in, "pw");
                Map<String, Object> user = find("users", "un", un);
                if (user == null || !pw.equals(user.get("pw"))) {
                    throw new Fail(401, "wrong user name or password");
                }
                if (opt(in, "did") != null) {
                    user.put("did", opt(in, "did"));
                }
                return userJson(user, true);
            }
            case "getProfile": {
                need(method, "GET");
                Map<String, Object> user = user(param(q, "profile"));
                Map<String, Object> out = userJson(user, str(user, "un").equals(viewer));
                out.put("followed", follows(viewer, str(user, "un")));
                return out;
            }
            case "editProfile": {
                need(method, "POST");
                Map<String, Object> user = user(text(in, "un"));
                if (in.containsKey("ur")) {
                    list(user, "requests").add(text(in, "ur"));
                } else if (in.containsKey("dp")) {
                    user.put("dp", flag(in, "dp"));
                } else {
                    String[][] fields = {{"nm", "nm"}, {"bio", "bio"}, {"loc", "loc"}, {"lnk", "url"}, {"em", "em"}};
                    boolean any = false;
                    for (String[] field : fields) {
                        if (in.containsKey(field[0])) {
                            user.put(field[1], opt(in, field[0]) == null ? "" : opt(in, field[0]).trim());
                            any = true;
                        }
                    }
                    if (!any) {
                        throw new Fail(400, "nothing to edit");
                    }
                }
                return Map.of("done", true);
            }
            case "followUser": {
                need(method, "POST");
                String followee = str(user(text(in, "un")), "un");
                Map<String, Object> follower = user(text(in, "fwr"));
                boolean unfollow = flag(in, "fwd");
                if (followee.equals(str(follower, "un"))) {
                    throw new Fail(400, "cannot follow oneself");
                }
                List<Object> following = list(follower, "following");
                following.remove(followee);
                if (!unfollow) {
                    following.add(followee);
                }
                return Map.of("done", true);
            }
            case "getFollowers":
            case "getFollowingUsers": {
                need(method, "GET");
                Map<String, Object> user = user(header(headers, "un"));
                String un = str(user, "un");
                List<Map<String, Object>> users = endpoint.equals("getFollowers")
                        ? maps("users").stream().filter(u -> list(u, "following").contains(un)).collect(Collectors.toList())
                        : list(user, "following").stream().map(f -> find("users", "un", String.valueOf(f)))
                                .filter(u -> u != null).collect(Collectors.toList());
                return usersReply(page(users, q), headers.getFirst("unam"));
            }
            case "getLikers": {
                need(method, "GET");
                List<Map<String, Object>> users = list(post(param(q, "pid")), "likes").stream()
                        .map(un -> find("users", "un", String.valueOf(un))).filter(u -> u != null)
                        .collect(Collectors.toList());
                return usersReply(page(users, q), viewer);
            }
            case "createPost": {
                need(method, "POST");
                Map<String, Object> user = user(text(in, "un"));
                Map<String, Object> post = new LinkedHashMap<>();
                post.put("_id", newId("p"));
                post.put("un", str(user, "un"));
                post.put("nm", opt(in, "nm") != null ? opt(in, "nm") : str(user, "nm"));
                post.put("ln", text(in, "ln"));
                post.put("ct", TIME.format(Instant.now()));
                post.put("lnk", opt(in, "lnk") == null ? "" : opt(in, "lnk").trim());
                post.put("txt", text(in, "txt"));
                post.put("likes", new ArrayList<>());
                post.put("ru", new ArrayList<>());
                maps("posts").add(post);
                return postJson(post);
            }
            case "deletePost": {
                need(method, "POST");
                Map<String, Object> post = post(text(in, "pid"));
                if (!str(post, "un").equals(text(in, "un"))) {
                    throw new Fail(403, "only the author deletes a post");
                }
                maps("posts").remove(post);
                maps("comments").removeIf(c -> str(c, "pid").equals(str(post, "_id")));
                return Map.of("del", true);
            }
            case "likePost": {
                need(method, "POST");
                String un = str(user(text(in, "un")), "un");
                List<Object> likes = list(post(text(in, "pid")), "likes");
                boolean unlike = flag(in, "liked");
                likes.remove(un);
                if (!unlike) {
                    likes.add(un);
                }
                return Map.of("done", true);
            }
            case "getPost": {
                need(method, "GET");
                Map<String, Object> post = post(param(q, "pid"));
                Map<String, Object> out = postJson(post);
                out.put("liked", viewer != null && list(post, "likes").contains(viewer));
                return out;
            }
            case "getRecentPosts": {
                need(method, "GET");
                List<String> languages = q.get("ln");
                if (languages == null) {
                    throw new Fail(400, "missing ln");
                }
                return postsReply(p -> languages.contains(str(p, "ln")), q, viewer);
            }
            case "getFollowedPosts": {
                need(method, "GET");
                List<Object> following = list(user(header(headers, "un")), "following");
                return postsReply(p -> following.contains(str(p, "un")), q, viewer);
            }
            case "getMyPosts": {
                need(method, "GET");
                String un = str(user(header(headers, "un")), "un");
                return postsReply(p -> str(p, "un").equals(un), q, viewer);
            }
            case "getComments": {
                need(method, "GET");
                String pid = str(post(param(q, "pid")), "_id");
                List<Map<String, Object>> comments = maps("comments").stream().filter(c -> str(c, "pid").equals(pid))
                        .sorted(Comparator.comparing(c -> str(c, "ct"))).collect(Collectors.toList());
                return Map.of("comments", page(comments, q));
            }
            case "createComment": {
                need(method, "POST");
                Map<String, Object> post = post(text(in, "pid"));
                Map<String, Object> user = user(text(in, "un"));
                String rcid = opt(in, "rcid") == null ? "" : opt(in, "rcid");
                Map<String, Object> replied = rcid.isEmpty() ? null : find("comments", "_id", rcid);
                if (!rcid.isEmpty() && (replied == null || !str(replied, "pid").equals(str(post, "_id")))) {
                    throw new Fail(400, "no comment " + rcid + " on this post");
                }
                Map<String, Object> comment = new LinkedHashMap<>();
                comment.put("_id", newId("c"));
                comment.put("pid", str(post, "_id"));
                comment.put("un", str(user, "un"));
                comment.put("nm", opt(in, "nm") != null ? opt(in, "nm") : str(user, "nm"));
                comment.put("au", str(post, "un"));
                comment.put("cm", text(in, "cm"));
                comment.put("ct", TIME.format(Instant.now()));
                comment.put("rto", opt(in, "rto") == null ? "" : opt(in, "rto"));
                comment.put("rcid", rcid);
                maps("comments").add(comment);
                return comment;
            }
            case "deleteComment": {
                need(method, "POST");
                Map<String, Object> post = post(text(in, "pid"));
                Map<String, Object> comment = find("comments", "_id", text(in, "_id"));
                if (comment == null || !str(comment, "pid").equals(str(post, "_id"))) {
                    throw new Fail(404, "no such comment on this post");
                }
                String un = text(in, "un");
                if (!un.equals(str(comment, "un")) && !un.equals(str(post, "un"))) {
                    throw new Fail(403, "only the comment's or the post's author deletes a comment");
                }
                maps("comments").remove(comment);
                return Map.of("deleted", true);
            }
            case "getImageToken": {
                need(method, "GET");
                if (!param(q, "type").equals("bnuser")) {
                    throw new Fail(400, "unknown picture type");
                }
                String un = str(user(param(q, "un")), "un");
                String token = "sv=2019-02-02&sr=b&sp=cw&sig=" + Long.toHexString(random.nextLong());
                tokens.put(un, token);
                return Map.of("uri", "https://storage.example/bnuser/" + un + ".jpg", "token", token);
            }
            default:
                throw new Fail(404, "no endpoint " + endpoint);
        }
    }

    private static Map<String, Object> postsReply(Predicate<Map<String, Object>> filter, Map<String, List<String>> q, String viewer) {
        List<Map<String, Object>> posts = page(maps("posts").stream().filter(filter)
                .sorted(Comparator.comparing((Map<String, Object> p) -> str(p, "ct")).reversed())
                .collect(Collectors.toList()), q);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("posts", posts.stream().map(BackendServer::postJson).collect(Collectors.toList()));
        out.put("likes", posts.stream().filter(p -> viewer != null && list(p, "likes").contains(viewer))
                .map(p -> str(p, "_id")).collect(Collectors.toList()));
        return out;
    }

    private static Map<String, Object> usersReply(List<Map<String, Object>> users, String viewer) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("users", users.stream().map(u -> userJson(u, false)).collect(Collectors.toList()));
        out.put("followed", users.stream().map(u -> str(u, "un")).filter(un -> follows(viewer, un))
                .collect(Collectors.toList()));
        return out;
    }

    // ---------------------------------------------------------------- pictures and pages

    private static Reply picture(String host, String method, String un, String query, Headers headers, byte[] body) {
        if (method.equals("GET")) {
            if (!pictures.containsKey(un)) {
                throw new Fail(404, "no picture for " + un);
            }
            return new Reply(200, pictureTypes.get(un), pictures.get(un));
        }
        need(method, "PUT");
        if (!host.equals("storage.example")) {
            throw new Fail(405, "uploads go to storage.example");
        }
        user(un);
        String token = tokens.get(un);
        // Azure Blob Storage checks a SAS token by its signature, permissions and expiry, so a
        // signed token stays usable while it is valid. This stub only compares the query text with
        // the last token that getImageToken issued for that user. An earlier token therefore stops
        // working once a new one is issued. A query whose parameters are reordered or extended is
        // also refused here, even though it carries the same token.
        if (token == null || query == null || !query.replaceFirst("^\\?", "").equals(token)) {
            throw new Fail(403, "missing or wrong upload token");
        }
        if (!"BlockBlob".equals(headers.getFirst("x-ms-blob-type")) || body.length == 0) {
            throw new Fail(400, "expected a BlockBlob with a body");
        }
        String type = headers.getFirst("Content-Type");
        pictures.put(un, body);
        pictureTypes.put(un, type == null ? "image/jpeg" : type);
        return new Reply(201, "text/plain", new byte[0]);
    }

    /**
     * The real farm hosts serve the stored photo at the size its suffix names, and they refuse a
     * wrong secret. This stub ignores both the secret and the size suffix. For any id it returns a
     * 64 by 64 JPEG filled with a single colour, which is derived from the hash of the id. Each
     * picture is built once and then served from jpegs.
     */
    private static byte[] jpeg(String id) {
        return jpegs.computeIfAbsent(id, key -> {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            int rgb = key.hashCode() * 0x9E3779B1 & 0xFFFFFF;
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                if (!ImageIO.write(image, "jpg", out)) {
                    throw new IllegalStateException("no JPEG writer");
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }

    private static String page(Map<String, Object> page) {
        String title = escape(str(page, "title"));
        String image = str(page, "image");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title>"
                + "<meta property=\"og:title\" content=\"" + title + "\">"
                + (image.isEmpty() ? "" : "<meta property=\"og:image\" content=\"" + escape(image) + "\">")
                + "</head><body><h1>" + title + "</h1><p>" + escape(str(page, "text")) + "</p></body></html>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
