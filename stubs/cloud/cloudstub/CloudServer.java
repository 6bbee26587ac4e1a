// Stand-in for the cloud print server. The real one commands the print boxes, so it is not rebuilt:
// this small HTTP server on loopback answers the calls of the app's LKCloudAPI and CheckVersionFunc.
// Start: java stubs/cloud/cloudstub/CloudServer.java PORT BOX_ID:KEY:online|offline ...
// and point the app at it with -Dlkprint.server=http://127.0.0.1:PORT
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class CloudServer {
    /** An uploaded print job: its params, document, status polls and whether it was cancelled. */
    public static class Job {
        public final String id;
        public final Map<String, String> params;
        public final byte[] document;
        public volatile int polls = 0;
        public volatile boolean cancelled = false;

        Job(String id, Map<String, String> params, byte[] document) {
            this.id = id;
            this.params = params;
            this.document = document;
        }

        boolean done() {
            return !cancelled && polls > 1;
        }

        boolean failed() {
            return !new String(document, 0, Math.min(5, document.length), StandardCharsets.ISO_8859_1).equals("%PDF-");
        }
    }

    public final Map<String, Job> jobs = new LinkedHashMap<>();
    private final Map<String, String[]> boxes = new LinkedHashMap<>();
    private final AtomicInteger jobCounter = new AtomicInteger();
    private final Path versionFile;
    private final HttpServer server;

    /** boxes: "id:key:online" or "id:key:offline". Port 0 takes a free one. */
    public CloudServer(int port, Path versionFile, String... boxes) throws IOException {
        for (String box : boxes) {
            String[] parts = box.split(":");
            this.boxes.put(parts[0], new String[] {parts[1], parts[2]});
        }
        this.versionFile = versionFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CloudServer s = new CloudServer(Integer.parseInt(args[0]), Paths.get("stubs/cloud/cloudstub/version.json"),
                Arrays.copyOfRange(args, 1, args.length));
        System.out.println("cloud stand-in on http://127.0.0.1:" + s.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (RuntimeException e) {
            send(ex, 500, "{\"error\":\"" + e + "\"}");
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (path.equals("/auto-update/android/print-service/version.json")) {
            send(ex, 200, Files.readAllBytes(versionFile));
            return;
        }
        if (path.equals("/api/device/info")) {
            String[] box = boxes.get(q.get("deviceId"));
            if (box == null || !box[0].equals(q.get("deviceKey"))) {
                send(ex, 200, "{\"info\":null}");
            } else {
                send(ex, 200, "{\"info\":{\"online\":" + (box[1].equals("online") ? 1 : 0)
                        + ",\"is_expire\":false,\"device_type\":1,\"usb_port_num\":4,\"api_support\":1}}");
            }
            return;
        }
        if (path.startsWith("/files/")) {
            Job job = job(path.split("/")[2]);
            if (job == null || !job.done()) {
                send(ex, 404, "{\"error\":\"no such file\"}");
            } else {
                send(ex, 200, job.document);
            }
            return;
        }
        if (q.getOrDefault("sessionId", "").isEmpty()) {
            send(ex, 401, "{\"error\":\"no session\"}");
            return;
        }
        if (path.equals("/api/print/submit")) {
            String[] box = boxes.get(q.get("deviceId"));
            if (box == null || !box[0].equals(q.get("deviceKey"))) {
                send(ex, 403, "{\"error\":\"unknown box\"}");
                return;
            }
            Job job = new Job("job-" + jobCounter.incrementAndGet(), q, ex.getRequestBody().readAllBytes());
            synchronized (jobs) {
                jobs.put(job.id, job);
            }
            send(ex, 200, "{\"taskId\":\"" + job.id + "\"}");
            return;
        }
        Job job = job(q.get("taskId"));
        if (job == null) {
            send(ex, 404, "{\"error\":\"no such task\"}");
        } else if (path.equals("/api/print/status")) {
            job.polls++;
            if (job.cancelled) {
                send(ex, 200, "{\"state\":\"cancelled\"}");
            } else if (!job.done()) {
                send(ex, 200, "{\"state\":\"processing\",\"progress\":0.5}");
            } else if (job.failed()) {
                send(ex, 200, "{\"state\":\"failed\",\"message\":\"document is not a PDF\"}");
            } else {
                send(ex, 200, "{\"state\":\"done\",\"progress\":1}");
            }
        } else if (path.equals("/api/print/prnlist")) {
            if (!job.done() || !"output_file".equals(job.params.get("protocol"))) {
                send(ex, 409, "{\"error\":\"no output files\"}");
            } else {
                String host = ex.getRequestHeaders().getFirst("Host");
                send(ex, 200, "{\"files\":[\"http://" + host + "/files/" + job.id + "/1.prn\"]}");
            }
        } else if (path.equals("/api/print/cancel")) {
            job.cancelled = true;
            send(ex, 200, "{\"ok\":true}");
        } else {
            send(ex, 404, "{\"error\":\"not found\"}");
        }
    }

    private Job job(String id) {
        synchronized (jobs) {
            return jobs.get(id);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
