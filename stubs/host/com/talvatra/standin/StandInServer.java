package com.talvatra.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the vendor's API server, which can't be had here: a small working replacement on
 * HTTPS 127.0.0.1:443 for the production host the app names (the JVM's hosts file maps it here and
 * its trust store holds this server's key; see pom.xml). It keeps users, topics and activities in
 * the data folder (users.json, topics.json, activities.json, files/) and answers
 * POST .../logins.json in the protocol the app parses: the user's topics and activities with file
 * URLs pointing back here and their exact sizes, error 1002 for a wrong password, and 304 when
 * nothing changed since If-Modified-Since. It serves the files with Content-Length, Last-Modified
 * and Range (206, or 416 past the end). Requests for the AWS hosts go to {@link StandInAws}.
 */
public class StandInServer {
    public static final String HOST = "api.prod-server.example";
    private static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";

    private final File mData;
    private final HttpsServer mServer;
    private final List<String> mServedObjects = new ArrayList<String>();
    private final List<String> mServedFiles = new ArrayList<String>();
    private volatile CountDownLatch mFilesHeld = new CountDownLatch(0);

    private StandInServer(File data) throws Exception {
        mData = data;
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/", this::handle);
    }

    /** Starts a server on the data folder the JVM names (standin.data). */
    public static StandInServer start() throws Exception {
        StandInServer server = new StandInServer(new File(System.getProperty("standin.data")));
        server.mServer.start();
        return server;
    }

    /** The S3 keys served so far, in order. */
    public List<String> servedObjects() {
        synchronized (mServedObjects) {
            return new ArrayList<String>(mServedObjects);
        }
    }

    /** The file paths served so far, in order. */
    public List<String> servedFiles() {
        synchronized (mServedFiles) {
            return new ArrayList<String>(mServedFiles);
        }
    }

    /** Holds file requests until releaseFiles, as a slow network would (each under the app's 10 s read timeout). */
    public void holdFiles() {
        mFilesHeld = new CountDownLatch(1);
    }

    public void releaseFiles() {
        mFilesHeld.countDown();
    }

    public void stop() {
        releaseFiles();
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
            if (host.endsWith(".amazonaws.com"))
                StandInAws.handle(exchange, host, new File(mData, "s3"), mServedObjects);
            else if (path.endsWith("/logins.json") && "POST".equals(exchange.getRequestMethod()))
                login(exchange);
            else if (path.startsWith("/files/")) {
                mFilesHeld.await();
                synchronized (mServedFiles) {
                    mServedFiles.add(path);
                }
                file(exchange, new File(mData, "files/" + path.substring(path.lastIndexOf('/') + 1)));
            }
            else
                send(exchange, 404, new byte[0]);
        } catch (Exception e) {
            send(exchange, 400, new byte[0]);
        } finally {
            exchange.close();
        }
    }

    private JSONArray read(String name) throws IOException, JSONException {
        return new JSONArray(new String(Files.readAllBytes(new File(mData, name).toPath()), StandardCharsets.UTF_8));
    }

    private static JSONObject find(JSONArray array, String key, Object value) throws JSONException {
        for (int i = 0; i < array.length(); i++)
            if (String.valueOf(array.getJSONObject(i).get(key)).equals(String.valueOf(value)))
                return array.getJSONObject(i);
        return null;
    }

    private void login(HttpExchange exchange) throws IOException, JSONException {
        JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        JSONObject user = find(read("users.json"), "name", request.optString("username"));
        JSONObject answer = new JSONObject();
        if (user == null || !md5(user.getString("password")).equals(request.optString("password"))) {
            answer.put("state", "0").put("error_code", "1002").put("error", "Incorrect user name or password").put("data", new JSONObject());
            send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        long lastModified = lastModified();
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null && parseDate(since) / 1000 >= lastModified / 1000) {
            exchange.getResponseHeaders().set("Last-Modified", formatDate(lastModified));
            send(exchange, 304, null);
            return;
        }
        String base = "https://" + HOST + "/files/";
        JSONArray allTopics = read("topics.json");
        JSONArray allActivities = read("activities.json");
        JSONArray topics = new JSONArray();
        JSONArray userTopics = user.getJSONArray("topics");
        for (int t = 0; t < userTopics.length(); t++) {
            JSONObject topic = new JSONObject(find(allTopics, "id", userTopics.get(t)).toString());
            topic.put("icon", base + topic.getString("icon")).put("nav_icon", base + topic.getString("nav_icon"));
            JSONArray activities = new JSONArray();
            JSONArray ids = topic.getJSONArray("activities");
            for (int a = 0; a < ids.length(); a++) {
                JSONObject activity = new JSONObject(find(allActivities, "id", ids.get(a)).toString());
                for (String file : new String[] {"icon", "nav_icon", "json", "slides", "resources"}) {
                    String name = activity.optString(file, null);
                    if (name == null) continue;
                    activity.put(file, base + activity.getString("id") + "/" + name); // each activity its own URLs
                    if (!file.contains("icon"))
                        activity.put(file + "_size", new File(mData, "files/" + name).length());
                }
                activities.put(activity);
            }
            topic.put("activities", activities);
            topics.put(topic);
        }
        answer.put("state", "1").put("error_code", "").put("error", "").put("data", new JSONObject().put("topics", topics));
        exchange.getResponseHeaders().set("Last-Modified", formatDate(lastModified));
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** When the data last changed: the newest of the data files. */
    private long lastModified() {
        long newest = 0;
        for (String name : new String[] {"users.json", "topics.json", "activities.json"})
            newest = Math.max(newest, new File(mData, name).lastModified());
        return newest;
    }

    private void file(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        byte[] content = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Last-Modified", formatDate(file.lastModified()));
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            int dash = range.indexOf('-');
            int from = Integer.parseInt(range.substring(6, dash));
            int to = dash + 1 < range.length() ? Integer.parseInt(range.substring(dash + 1)) : content.length - 1;
            if (from >= content.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + content.length);
                send(exchange, 416, new byte[0]);
                return;
            }
            to = Math.min(to, content.length - 1);
            byte[] part = new byte[to - from + 1];
            System.arraycopy(content, from, part, 0, part.length);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
            send(exchange, 206, part);
            return;
        }
        send(exchange, 200, content);
    }

    static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static String formatDate(long millis) {
        return dateFormat().format(new Date(millis));
    }

    private static long parseDate(String text) {
        try {
            return dateFormat().parse(text).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
