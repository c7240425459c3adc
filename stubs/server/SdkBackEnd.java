// Stand-in for the recording SDK's back end (com.syrovik.androidsdk, base URL ZHttpClient.getBaseUrl()):
// sessions, video creation and file upload, processing status, transcriptions, live streams, cover shots, analytics
// events and crash reports, kept in memory. handle(...) answers one request, so the class plugs into
// any HTTP server; start(port) also serves it alone on localhost.
package stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps sessions, videos, analytics and crash bodies in memory and answers requests under
 * /v1/applications/<app>/ by method and path segments; handle returns null for any path it does
 * not route, and the server from start turns that into a 404. Each created video gets random video
 * and stream tokens, and its state goes from EMPTY to VERIFIED when a file upload succeeds, then
 * one step further per GET of the video until READY; the GET reply is built before the step, so it
 * shows the old state (VERIFIED is read back, then PROCESSING is stored). While uploadsToFail is
 * above zero, each upload returns 500 and lowers it by one, never below zero. Uploaded files and
 * cover shots are taken from multipart bodies by a byte search for the boundary given in
 * Content-Type, keeping only the part named file.
 */
public class SdkBackEnd {

    /** A reply: status, content type and body. */
    public static final class Answer {
        public final int code;
        public final String contentType;
        public final byte[] body;

        Answer(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** One video: its form fields, file, cover shot, and the states its processing goes through. */
    public static final class Video {
        public final String token = UUID.randomUUID().toString();
        public final String streamToken = UUID.randomUUID().toString();
        public final Map<String, String> fields;
        public volatile byte[] file;
        public volatile byte[] coverShot;
        public volatile boolean bound;
        /** What is said in it: {"words": [...], "times": [{"start": s, "end": s}, ...]}, in seconds; none if null. */
        public volatile Map<String, Object> transcription;
        /** EMPTY until the file arrives, then VERIFIED, PROCESSING and READY, one step per status read. */
        volatile String state = "EMPTY";

        Video(Map<String, String> fields) {
            this.fields = fields;
        }
    }

    private static final Pattern APP = Pattern.compile("^/v1/applications/([^/]+)/(.*)$");
    private static final String JSON = "application/json; charset=utf-8";
    private static final List<String> STATES = Arrays.asList("VERIFIED", "PROCESSING", "READY");

    public final Map<String, Video> videos = new ConcurrentHashMap<>();
    public final List<String> analyticsPosts = new CopyOnWriteArrayList<>();
    public final List<String> crashReports = new CopyOnWriteArrayList<>();
    /** Uploads to refuse (with a 500) before taking files again. */
    public final AtomicInteger uploadsToFail = new AtomicInteger();
    private final Gson gson = new Gson();
    private HttpServer server;

    /**
     * Answers a request of the SDK's API, or null for a path outside it.
     */
    public Answer handle(String method, String path, Map<String, String> headers, byte[] body) {
        Matcher app = APP.matcher(path);
        if (!app.matches()) return null;
        String appToken = app.group(1);
        String[] parts = app.group(2).split("/");
        String contentType = header(headers, "Content-Type");
        boolean post = "POST".equals(method);
        if (post && parts.length == 1 && parts[0].equals("session")) {
            return json(200, map("token", UUID.randomUUID().toString(), "testing_application", false));
        }
        if (post && parts.length == 1 && parts[0].equals("analytics")) {
            analyticsPosts.add(new String(body, StandardCharsets.UTF_8));
            return json(200, map());
        }
        if (post && parts.length == 1 && parts[0].equals("crashes")) {
            crashReports.add(new String(body, StandardCharsets.UTF_8));
            return json(200, map());
        }
        if (!parts[0].equals("videos")) return null;
        if (post && parts.length == 1) {
            Video video = new Video(form(body));
            videos.put(video.token, video);
            return json(200, videoJson(video, appToken));
        }
        if (post && parts.length == 2 && parts[1].equals("streaming")) {
            Video video = new Video(form(body));
            videos.put(video.token, video);
            return json(200, map("video", videoJson(video, appToken), "stream", streamJson(video)));
        }
        Video video = parts.length > 1 ? videos.get(parts[1]) : null;
        if (video == null) return json(404, map("error", "No such video"));
        if ("GET".equals(method) && parts.length == 2) {
            Map<String, Object> reply = videoJson(video, appToken);
            int step = STATES.indexOf(video.state);
            if (step >= 0 && step < STATES.size() - 1) video.state = STATES.get(step + 1);
            return json(200, reply);
        }
        if ("GET".equals(method) && parts.length == 3 && parts[2].equals("video.mp4") && video.file != null) {
            return new Answer(200, "video/mp4", video.file);
        }
        if (post && parts.length == 3 && parts[2].equals("file")) {
            if (uploadsToFail.getAndUpdate(n -> Math.max(n - 1, 0)) > 0) {
                return json(500, map("error", "Upload refused"));
            }
            byte[] file = filePart(contentType, body);
            if (file == null) return json(400, map("error", "No file"));
            video.file = file;
            video.state = STATES.get(0);
            return json(200, videoJson(video, appToken));
        }
        if (post && parts.length == 5 && parts[2].equals("streams") && parts[3].equals(video.streamToken)) {
            if (parts[4].equals("bind")) {
                video.bound = true;
                return json(200, map());
            }
            if (parts[4].equals("image")) {
                video.coverShot = filePart(contentType, body);
                return video.coverShot == null ? json(400, map("error", "No image")) : json(200, map());
            }
        }
        return null;
    }

    /** Serves handle(...) alone on localhost; port 0 takes a free one. */
    public SdkBackEnd start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                Map<String, String> headers = new HashMap<>();
                exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, values.get(0)));
                Answer answer = handle(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), headers, in.readAllBytes());
                if (answer == null) answer = json(404, map("error", "Not found"));
                exchange.getResponseHeaders().add("Content-Type", answer.contentType);
                exchange.sendResponseHeaders(answer.code, answer.body.length == 0 ? -1 : answer.body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer.body);
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return this;
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private Map<String, Object> videoJson(Video video, String appToken) {
        return map("token", video.token, "state_string", video.state, "default_stream", streamJson(video),
                "data", video.fields, "original_stream", map("token", video.streamToken, "audio_transcription", video.transcription),
                "embed_video_url", "/v1/applications/" + appToken + "/videos/" + video.token + "/video.mp4");
    }

    private Map<String, Object> streamJson(Video video) {
        return map("token", video.streamToken, "video_token", video.token, "state_string", video.state);
    }

    private Answer json(int code, Object model) {
        return new Answer(code, JSON, gson.toJson(model).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    private static String header(Map<String, String> headers, String name) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getKey().equalsIgnoreCase(name)) return header.getValue();
        }
        return null;
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    /** The bytes of the multipart body's part named "file". */
    private static byte[] filePart(String contentType, byte[] body) {
        if (contentType == null || !contentType.contains("boundary=")) return null;
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", ""))
                .getBytes(StandardCharsets.UTF_8);
        int start = 0;
        while ((start = indexOf(body, boundary, start)) >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
            if (headersEnd < 0) return null;
            String partHeaders = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int next = indexOf(body, ("\r\n" + new String(boundary, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8), headersEnd);
            if (next < 0) return null;
            if (partHeaders.contains("name=\"file\"")) {
                ByteArrayOutputStream part = new ByteArrayOutputStream();
                part.write(body, headersEnd + 4, next - headersEnd - 4);
                return part.toByteArray();
            }
            start = next + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
