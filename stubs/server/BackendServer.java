package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in for the app's own backend (the service behind AppParameters.APP_NEW_SERVICE_TAG), which
 * can't be had. A small HTTP server on 127.0.0.1 only, JDK only, that answers every path of
 * NewServiceList: a form-encoded POST in, a JSON object out, in the shapes the app reads. All state
 * is in memory (Backend), started from seed.json beside this file; verification codes and new
 * passwords are printed to the log ("[backend] ...") since no SMS or mail is sent.
 *
 * Run standalone: {@code BackendServer [port]} (default 8086), or in-process from tests:
 * <ul>
 * <li>{@code start(port)} starts on that port (0 = any free one) with fresh seed state and returns
 * the port; {@code stop()} ends it; {@code reset()} reloads the seed state.</li>
 * <li>{@code lastCode(phoneOrEmail)}, {@code lastPassword(phoneOrEmail)}: the last verification code
 * and the last password issued (at verify or forgot password) for a msisdn or e-mail.</li>
 * <li>{@code user(idPhoneOrEmail)}: an account (credit, flags, relations, album, ...), or null.</li>
 * <li>{@code tokenFor(idPhoneOrEmail)}: a session token for that account, to post as "the other
 * phone".</li>
 * <li>{@code state()}: everything else (messages, notices, calls, lives, records, log); read it
 * inside {@code synchronized (BackendServer.state())}.</li>
 * </ul>
 * Form bodies and query strings are URL-decoded. Uploads are multipart/form-data with one file part.
 */
public final class BackendServer {

    public static final int DEFAULT_PORT = 8086;

    private static HttpServer http;
    private static ExecutorService pool;
    private static volatile Backend backend;

    private BackendServer() {
    }

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0].trim()) : DEFAULT_PORT);
        System.out.println("[backend] stand-in listening on http://127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    //region test API
    public static synchronized int start(int port) {
        stop();
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", BackendServer::serve);
        http.start();
        reset();
        return port();
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
            http = null;
        }
    }

    public static synchronized void reset() {
        Backend b = new Backend(seed());
        b.base = "http://127.0.0.1:" + port();
        backend = b;
    }

    public static synchronized int port() {
        return http == null ? DEFAULT_PORT : http.getAddress().getPort();
    }

    public static Backend state() {
        return backend;
    }

    public static String lastCode(String phoneOrEmail) {
        synchronized (backend) {
            return backend.codes.get(login(phoneOrEmail));
        }
    }

    public static String lastPassword(String phoneOrEmail) {
        synchronized (backend) {
            return backend.passwords.get(login(phoneOrEmail));
        }
    }

    public static Backend.User user(String idPhoneOrEmail) {
        synchronized (backend) {
            return backend.user(idPhoneOrEmail);
        }
    }

    public static String tokenFor(String idPhoneOrEmail) {
        synchronized (backend) {
            Backend.User u = backend.user(idPhoneOrEmail);
            return u == null ? null : backend.tokenFor(u);
        }
    }

    private static String login(String phoneOrEmail) {
        String s = phoneOrEmail.trim().toLowerCase();
        return s.contains("@") ? s : s.replaceAll("\\D", "").replaceFirst("^0+", "");
    }
    //endregion

    //region HTTP
    private static void serve(HttpExchange ex) throws IOException {
        Backend b = backend;
        try {
            String path = ex.getRequestURI().getPath();
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            Map<String, String> p = new LinkedHashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            if (!ex.getRequestMethod().equals("POST")) {
                get(ex, b, path, p);
                return;
            }
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            String[] file = null;
            if (type.startsWith("multipart/")) file = multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), p);
            else if (type.startsWith("image/") || type.startsWith("application/octet-stream")) file = new String[]{"upload." + type.replaceAll("^image/(\\w+).*|.*", "$1"), new String(body, StandardCharsets.ISO_8859_1)};
            else form(new String(body, StandardCharsets.UTF_8), p);
            if (!path.startsWith("/call/") && !path.equals("/service/ping")) System.out.println("[backend] POST " + path);
            Map<String, Object> reply = b.handle(path, p, file == null ? null : file[1].getBytes(StandardCharsets.ISO_8859_1), file == null ? null : file[0]);
            if (Boolean.TRUE.equals(reply.remove("_poll")) && Backend.POLL_DELAY_MS > 0) Thread.sleep(Backend.POLL_DELAY_MS);
            send(ex, 200, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 200, "application/json; charset=utf-8", Json.write(Backend.err("1000500", "Server error: " + e)).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void get(HttpExchange ex, Backend b, String path, Map<String, String> p) throws IOException {
        if (path.equals("/withdraw")) {
            send(ex, 200, "text/html; charset=utf-8", b.withdrawPage(p.getOrDefault("token", "")).getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] stored;
        synchronized (b) {
            stored = b.files.get(path);
        }
        if (stored != null) {
            String type = URLConnection.guessContentTypeFromName(path);
            send(ex, 200, type == null ? "image/jpeg" : type, stored);
        } else if (path.matches("/photos/[0-9a-fA-F]{6}\\.png")) {
            send(ex, 200, "image/png", png(Integer.parseInt(path.substring(8, 14), 16)));
        } else if (path.matches("/videos/\\d+\\.mp4")) {
            // every prerecorded call plays the same placeholder: the app's own short background video
            send(ex, 200, "video/mp4", Files.readAllBytes(new File("src/main/res/raw/loginback_video_low.mp4").toPath()));
        } else if (path.equals("/")) {
            send(ex, 200, "application/json", "{\"result\":true}".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    /**
     * URL-encoded key=value pairs split on '&' and the first '='.
     */
    private static void form(String body, Map<String, String> p) {
        if (body == null || body.isEmpty()) return;
        for (String piece : body.split("&", -1)) {
            int eq = piece.indexOf('=');
            String key = eq < 0 ? "" : piece.substring(0, eq);
            if (key.matches("[A-Za-z_][A-Za-z0-9_]*"))
                p.put(key, URLDecoder.decode(piece.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Puts the text fields into p; returns {file name, file bytes as ISO-8859-1} or null. */
    private static String[] multipart(byte[] body, String boundary, Map<String, String> p) {
        String all = new String(body, StandardCharsets.ISO_8859_1), mark = "--" + boundary;
        String[] file = null;
        for (int at = all.indexOf(mark); at >= 0; ) {
            int next = all.indexOf(mark, at + mark.length());
            if (next < 0) break;
            String part = all.substring(at + mark.length(), next);
            at = next;
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split), data = part.substring(split + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            String name = head.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=")) {
                if (file == null) file = new String[]{head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"), data};
            } else if (!name.equals(head)) {
                p.put(name, new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return file;
    }
    //endregion

    //region seed and pictures
    @SuppressWarnings("unchecked")
    private static Map<String, Object> seed() {
        File f = new File(System.getProperty("matchandtalk.seed", "stubs/server/seed.json"));
        try {
            byte[] data;
            if (f.exists()) {
                data = Files.readAllBytes(f.toPath());
            } else {
                try (InputStream in = BackendServer.class.getResourceAsStream("seed.json")) {
                    if (in == null) throw new IOException("seed file not found: " + f.getAbsolutePath());
                    data = in.readAllBytes();
                }
            }
            return (Map<String, Object>) Json.parse(new String(data, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A 96×96 PNG of one colour. */
    static byte[] png(int rgb) {
        int size = 96;
        byte[] raw = new byte[size * (1 + 3 * size)];
        for (int y = 0, i = 0; y < size; y++) {
            raw[i++] = 0;
            for (int x = 0; x < size; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[raw.length + 64];
        byte[] idat = Arrays.copyOf(buf, deflater.deflate(buf));
        ByteBuffer out = ByteBuffer.allocate(8 + 25 + 12 + idat.length + 12);
        out.put(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.array();
    }

    private static void chunk(ByteBuffer out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.putInt(data.length).put(type.getBytes(StandardCharsets.US_ASCII)).put(data).putInt((int) crc.getValue());
    }
    //endregion
}
