/*
 * STAND-IN for the app's backend, which can't be had here. It keeps everything in memory and
 * serves only the calls that the app makes: the upload API that UploadWorker uses and the
 * release endpoint and APK that Updater fetches. It does not serve the web part.
 *
 * Started by the README's command with PORT PART_SIZE [APK VERSION_CODE VERSION_NAME].
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class Backend {
    private static final Pattern INIT = Pattern.compile("/api/meetings/([^/]+)/uploads/init");
    private static final Pattern PROCESS = Pattern.compile("/api/meetings/([^/]+)/process");
    private static final Pattern PART = Pattern.compile("/api/uploads/([^/]+)/parts/(\\d+)");
    private static final Pattern COMPLETE = Pattern.compile("/api/uploads/([^/]+)/complete");

    static final class Meeting {
        final String id;
        final String title;
        byte[] file;
        boolean processing;

        Meeting(String id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    static final class Upload {
        final Meeting meeting;
        final long bytes;
        final Map<Integer, byte[]> parts = new TreeMap<>();

        Upload(Meeting meeting, long bytes) {
            this.meeting = meeting;
            this.bytes = bytes;
        }
    }

    private final HttpServer server;
    private final long partSize;
    private final Path apk;
    private final int versionCode;
    private final String versionName;
    private final Map<String, Meeting> meetings = new HashMap<>();
    private final Map<String, Meeting> byIdempotencyKey = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    /** Every request as "METHOD path", in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** The end of a path that gets 503 once, as a server under load would answer. */
    public volatile String failOnce;

    public Backend(int port, long partSize, Path apk, int versionCode, String versionName)
            throws IOException {
        this.partSize = partSize;
        this.apk = apk;
        this.versionCode = versionCode;
        this.versionName = versionName;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The file assembled for a meeting, or null. */
    public synchronized byte[] file(String meetingId) {
        Meeting meeting = meetings.get(meetingId);
        return meeting == null ? null : meeting.file;
    }

    public synchronized boolean processing(String meetingId) {
        Meeting meeting = meetings.get(meetingId);
        return meeting != null && meeting.processing;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        requests.add(method + " " + path);
        byte[] body = ex.getRequestBody().readAllBytes();
        try {
            if (failOnce != null && path.endsWith(failOnce)) {
                failOnce = null;
                send(ex, 503, error("Сервер перегружен"));
            } else if (method.equals("GET") && path.equals("/api/app/release")) {
                send(ex, 200, new JSONObject().put("versionCode", versionCode)
                    .put("versionName", versionName).put("url", "/api/app/apk").toString());
            } else if (method.equals("GET") && path.equals("/api/app/apk") && apk != null) {
                reply(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
            } else if (!method.equals("POST") || !path.startsWith("/api/")) {
                send(ex, 404, error("Нет такого адреса"));
            } else if (!String.valueOf(ex.getRequestHeaders().getFirst("Cookie"))
                    .contains("varya_session=")) {
                send(ex, 401, error("Нужен вход"));
            } else {
                synchronized (this) {
                    api(ex, path, body);
                }
            }
        } catch (Exception e) {
            send(ex, 400, error("Неверный запрос: " + e.getMessage()));
        }
    }

    private void api(HttpExchange ex, String path, byte[] body) throws Exception {
        Matcher m;
        if (path.equals("/api/meetings")) {
            JSONObject request = json(body);
            String key = ex.getRequestHeaders().getFirst("Idempotency-Key");
            Meeting meeting = key == null ? null : byIdempotencyKey.get(key);
            if (meeting == null) {
                meeting = new Meeting("m" + (meetings.size() + 1), request.getString("title"));
                request.getString("language");
                request.getJSONArray("artifacts");
                meetings.put(meeting.id, meeting);
                if (key != null) byIdempotencyKey.put(key, meeting);
            }
            send(ex, 200, new JSONObject().put("id", meeting.id).put("title", meeting.title)
                .toString());
        } else if ((m = INIT.matcher(path)).matches()) {
            Meeting meeting = meetings.get(m.group(1));
            if (meeting == null) {
                send(ex, 404, error("Встреча не найдена"));
                return;
            }
            JSONObject request = json(body);
            request.getString("filename");
            request.getString("mime");
            String uploadId = UUID.randomUUID().toString();
            uploads.put(uploadId, new Upload(meeting, request.getLong("bytes")));
            send(ex, 200, new JSONObject().put("uploadId", uploadId).put("partSize", partSize)
                .toString());
        } else if ((m = PART.matcher(path)).matches()) {
            Upload upload = uploads.get(m.group(1));
            if (upload == null) {
                send(ex, 404, error("Сессия загрузки не найдена"));
                return;
            }
            upload.parts.put(Integer.parseInt(m.group(2)), body);
            send(ex, 200, "{}");
        } else if ((m = COMPLETE.matcher(path)).matches()) {
            Upload upload = uploads.get(m.group(1));
            if (upload == null) {
                send(ex, 404, error("Сессия загрузки не найдена"));
                return;
            }
            int total = json(body).getInt("totalParts");
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            for (int i = 0; i < total; i++) {
                byte[] part = upload.parts.get(i);
                if (part == null) {
                    send(ex, 400, error("Не хватает части " + i));
                    return;
                }
                file.write(part);
            }
            if (file.size() != upload.bytes) {
                send(ex, 400, error("Размер файла не сходится: " + file.size()));
                return;
            }
            upload.meeting.file = file.toByteArray();
            send(ex, 200, new JSONObject().put("bytes", file.size()).toString());
        } else if ((m = PROCESS.matcher(path)).matches()) {
            Meeting meeting = meetings.get(m.group(1));
            if (meeting == null || meeting.file == null) {
                send(ex, 409, error("У встречи нет файла"));
                return;
            }
            meeting.processing = true;
            send(ex, 200, new JSONObject().put("status", "processing").toString());
        } else {
            send(ex, 404, error("Нет такого адреса"));
        }
    }

    private static JSONObject json(byte[] body) throws Exception {
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    private static String error(String message) {
        return "{\"error\":{\"message\":" + JSONObject.quote(message) + "}}";
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        reply(ex, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] bytes)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        Path apk = args.length > 2 ? Path.of(args[2]) : null;
        new Backend(Integer.parseInt(args[0]), Long.parseLong(args[1]), apk,
            args.length > 3 ? Integer.parseInt(args[3]) : 0, args.length > 4 ? args[4] : "");
        System.out.println("Backend stand-in on http://localhost:" + args[0]);
    }
}
