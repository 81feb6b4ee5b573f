// Stand-in for the maker's firmware and data-analysis servers (no such server here): it lists
// and serves firmware from a folder and takes the black box's CSV uploads.
package com.nortetor.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One small HTTP server on 127.0.0.1.
 * <ul>
 * <li>{@code GET /api/firmware/{type}}: the map of module name to {@code {version, url, releaseNote,
 * eng_releaseNote}} built from the firmware folder, laid out as
 * {@code <folder>/<type>/<Module>_<major>.<minor>.bin} (the highest version of a module wins). An
 * optional {@code <file>.txt} beside the file gives both release notes, {@code <file>.en.txt} the
 * English one; without them a note naming the module and version is generated.</li>
 * <li>{@code GET /firmware/{type}/{file}}: the file's bytes (the {@code url} of each entry).</li>
 * <li>{@code POST /upload}: a multipart form with the part {@code file}. A CSV (UTF-8 text, a header row of two or more named comma-separated columns, then at
 * least one row) is stored and answered {@code {"code":1,"data":{"name":..,"path":..}}}; anything
 * else gets {@code {"code":2,"msg":..}}.</li>
 * <li>{@code GET /analysis/{name}} (the {@code path} answered): a short plain-text analysis of the
 * stored CSV: rows, columns, and each column's header with its first and last value.</li>
 * </ul>
 * Run on its own: {@code ServerStandIn <port> <firmware folder> <upload folder>} (port 0 = any).
 */
public class ServerStandIn {

    private static final Pattern FIRMWARE_NAME = Pattern.compile("(.+)_(\\d+)\\.(\\d+)\\.bin");

    private final File firmwareDir;
    private final File uploadDir;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final AtomicInteger uploadSeq = new AtomicInteger();
    private HttpServer server;
    private ExecutorService executor;

    public ServerStandIn(File firmwareDir, File uploadDir) {
        this.firmwareDir = firmwareDir;
        this.uploadDir = uploadDir;
    }

    /** Binds 127.0.0.1 on the port (0 = any free port) and returns the port bound. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/api/firmware/", new Handler() {
            void handle(HttpExchange ex, String rest) throws IOException {
                firmwareList(ex, rest);
            }
        });
        server.createContext("/firmware/", new Handler() {
            void handle(HttpExchange ex, String rest) throws IOException {
                firmwareFile(ex, rest);
            }
        });
        server.createContext("/upload", new Handler() {
            void handle(HttpExchange ex, String rest) throws IOException {
                upload(ex);
            }
        });
        server.createContext("/analysis/", new Handler() {
            void handle(HttpExchange ex, String rest) throws IOException {
                analysis(ex, rest);
            }
        });
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "server-stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String uploadUrl() {
        return baseUrl() + "upload";
    }

    /** Runs the handler with the path after the context; answers 405 to other methods, 500 on errors. */
    private abstract class Handler implements HttpHandler {
        abstract void handle(HttpExchange ex, String rest) throws IOException;

        public void handle(HttpExchange ex) throws IOException {
            try {
                String context = ex.getHttpContext().getPath();
                String rest = ex.getRequestURI().getPath().substring(context.length());
                boolean post = "/upload".equals(context);
                if (post && !rest.isEmpty()) {
                    send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
                } else if (!ex.getRequestMethod().equals(post ? "POST" : "GET")) {
                    send(ex, 405, "text/plain", "method not allowed\n".getBytes(StandardCharsets.UTF_8));
                } else {
                    handle(ex, rest);
                }
            } catch (Exception e) {
                send(ex, 500, "text/plain", (e + "\n").getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        }
    }

    private static class FirmwareEntry {
        String version;
        String url;
        String releaseNote;
        String eng_releaseNote;
    }

    private void firmwareList(HttpExchange ex, String type) throws IOException {
        if (!plain(type)) {
            send(ex, 404, "text/plain", "unknown type\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // module -> {major, minor, file} of its highest version
        Map<String, Object[]> best = new TreeMap<>();
        File[] files = new File(firmwareDir, type).listFiles();
        for (File f : files == null ? new File[0] : files) {
            Matcher m = FIRMWARE_NAME.matcher(f.getName());
            if (!f.isFile() || !m.matches()) {
                continue;
            }
            int major = Integer.parseInt(m.group(2));
            int minor = Integer.parseInt(m.group(3));
            Object[] old = best.get(m.group(1));
            if (old == null || major > (Integer) old[0] || (major == (Integer) old[0] && minor > (Integer) old[1])) {
                best.put(m.group(1), new Object[]{major, minor, f});
            }
        }
        Map<String, FirmwareEntry> answer = new LinkedHashMap<>();
        for (Map.Entry<String, Object[]> e : best.entrySet()) {
            File f = (File) e.getValue()[2];
            Matcher m = FIRMWARE_NAME.matcher(f.getName());
            m.matches();
            FirmwareEntry fw = new FirmwareEntry();
            fw.version = m.group(2) + "." + m.group(3);
            fw.url = baseUrl() + "firmware/" + encode(type) + "/" + encode(f.getName());
            File note = new File(f.getPath() + ".txt");
            File engNote = new File(f.getPath() + ".en.txt");
            String generated = e.getKey() + " firmware " + fw.version + " (" + f.length() + " bytes)";
            fw.releaseNote = note.isFile() ? readText(note).trim() : generated;
            fw.eng_releaseNote = engNote.isFile() ? readText(engNote).trim() : fw.releaseNote;
            answer.put(e.getKey(), fw);
        }
        sendJson(ex, answer);
    }

    private void firmwareFile(HttpExchange ex, String rest) throws IOException {
        String[] parts = rest.split("/");
        File f = parts.length == 2 && plain(parts[0]) && plain(parts[1]) && FIRMWARE_NAME.matcher(parts[1]).matches()
                ? new File(new File(firmwareDir, parts[0]), parts[1]) : null;
        if (f == null || !f.isFile()) {
            send(ex, 404, "text/plain", "no such file\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "application/octet-stream", readBytes(new FileInputStream(f)));
    }

    private void upload(HttpExchange ex) throws IOException {
        byte[] body = readBytes(ex.getRequestBody());
        String boundary = param(ex.getRequestHeaders().getFirst("Content-Type"), "boundary");
        String[] fileName = new String[1];
        byte[] content = boundary == null ? null : filePart(body, boundary, fileName);
        String problem;
        if (content == null) {
            problem = "no multipart part named file";
        } else {
            problem = csvProblem(content);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        if (problem != null) {
            answer.put("code", 2);
            answer.put("msg", "not a CSV with a header row: " + problem);
        } else {
            String safe = fileName[0].replaceAll("[^A-Za-z0-9._-]", "_");
            File stored;
            uploadDir.mkdirs();
            do {
                stored = new File(uploadDir, uploadSeq.incrementAndGet() + "-" + safe);
            } while (stored.exists());
            try (FileOutputStream out = new FileOutputStream(stored)) {
                out.write(content);
            }
            Map<String, String> data = new LinkedHashMap<>();
            data.put("name", stored.getName());
            data.put("path", baseUrl() + "analysis/" + stored.getName());
            answer.put("code", 1);
            answer.put("data", data);
        }
        sendJson(ex, answer);
    }

    private void analysis(HttpExchange ex, String name) throws IOException {
        File f = new File(uploadDir, name);
        if (!plain(name) || !f.isFile()) {
            send(ex, 404, "text/plain", "no such upload\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<String[]> rows = parseCsv(decode(readBytes(new FileInputStream(f))));
        String[] header = rows.get(0);
        String[] first = rows.get(1);
        String[] last = rows.get(rows.size() - 1);
        StringBuilder sb = new StringBuilder();
        sb.append("File: ").append(name).append('\n');
        sb.append("Rows: ").append(rows.size() - 1).append('\n');
        sb.append("Columns: ").append(header.length).append('\n');
        for (int i = 0; i < header.length; i++) {
            sb.append(header[i]).append(": first ").append(i < first.length ? first[i] : "")
                    .append(", last ").append(i < last.length ? last[i] : "").append('\n');
        }
        send(ex, 200, "text/plain; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Why the bytes are not a CSV with a header row, or null when they are one. */
    private static String csvProblem(byte[] content) {
        String text;
        try {
            text = decode(content);
        } catch (CharacterCodingException e) {
            return "not UTF-8 text";
        }
        for (char c : text.toCharArray()) {
            if (c < 0x20 && c != '\t' && c != '\r' && c != '\n') {
                return "binary content";
            }
        }
        List<String[]> rows = parseCsv(text);
        if (rows == null) {
            return "unclosed quote";
        }
        if (rows.isEmpty()) {
            return "empty";
        }
        if (rows.get(0).length < 2) {
            return "header has fewer than two columns";
        }
        for (String h : rows.get(0)) {
            if (h.trim().isEmpty()) {
                return "header has an empty column name";
            }
        }
        return rows.size() < 2 ? "no row after the header" : null;
    }

    /** Records of the text (quotes as in RFC 4180, blank lines skipped), or null on an unclosed quote. */
    private static List<String[]> parseCsv(String text) {
        List<String[]> rows = new ArrayList<>();
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (quoted) {
                if (i == text.length()) {
                    return null;
                } else if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                quoted = true;
                any = true;
            } else if (c == ',') {
                fields.add(field.toString());
                field.setLength(0);
                any = true;
            } else if (c == '\n' || c == '\r') {
                if (any || field.length() > 0) {
                    fields.add(field.toString());
                    rows.add(fields.toArray(new String[0]));
                }
                fields.clear();
                field.setLength(0);
                any = false;
            } else {
                field.append(c);
            }
        }
        return rows;
    }

    /** The content of the form part named "file" (its filename put in fileName[0]), or null. */
    private static byte[] filePart(byte[] body, String boundary, String[] fileName) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf = {'\r', '\n'};
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int after = pos + delim.length;
            if (after + 1 < body.length && body[after] == '-' && body[after + 1] == '-') {
                return null;
            }
            int lineEnd = indexOf(body, crlf, after);
            if (lineEnd < 0) {
                return null;
            }
            int headEnd = indexOf(body, new byte[]{'\r', '\n', '\r', '\n'}, lineEnd);
            if (headEnd < 0) {
                return null;
            }
            String headers = new String(body, lineEnd + 2, headEnd - lineEnd - 2, StandardCharsets.UTF_8);
            int start = headEnd + 4;
            byte[] next = new byte[delim.length + 2];
            next[0] = '\r';
            next[1] = '\n';
            System.arraycopy(delim, 0, next, 2, delim.length);
            int end = indexOf(body, next, start);
            if (end < 0) {
                return null;
            }
            for (String h : headers.split("\r\n")) {
                if (h.toLowerCase().startsWith("content-disposition:") && "file".equals(param(h, "name"))) {
                    String name = param(h, "filename");
                    fileName[0] = name == null || name.isEmpty() ? "upload.csv" : name;
                    return Arrays.copyOfRange(body, start, end);
                }
            }
            pos = end + 2;
        }
        return null;
    }

    /** A parameter of a header value such as {@code form-data; name="file"}, or null. */
    private static String param(String header, String name) {
        if (header == null) {
            return null;
        }
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + name + "=(?:\"([^\"]*)\"|([^;\\s]*))").matcher(header);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    /** One path segment naming an entry inside a folder (no separator, not hidden, not ".."). */
    private static boolean plain(String segment) {
        return !segment.isEmpty() && !segment.startsWith(".") && segment.indexOf('/') < 0 && segment.indexOf('\\') < 0;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Strict UTF-8 decoding, without a leading byte-order mark. */
    private static String decode(byte[] bytes) throws CharacterCodingException {
        String s = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
        return s.startsWith("\uFEFF") ? s.substring(1) : s;
    }

    private static String readText(File f) throws IOException {
        return new String(readBytes(new FileInputStream(f)), StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static String encode(String segment) throws IOException {
        return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
    }

    private void sendJson(HttpExchange ex, Object answer) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: ServerStandIn <port (0 = any)> <firmware folder> <upload folder>");
            System.exit(2);
        }
        final ServerStandIn standIn = new ServerStandIn(new File(args[1]), new File(args[2]));
        standIn.start(Integer.parseInt(args[0]));
        System.out.println("Server stand-in at " + standIn.baseUrl());
        System.out.println("Firmware list: " + standIn.baseUrl() + "api/firmware/<type>");
        System.out.println("Analysis upload: " + standIn.uploadUrl());
        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                standIn.stop();
                stopped.countDown();
            }
        }));
        stopped.await();
    }
}
