/*
 * Uploads one file through a builder. load copies the builder's fields into a new Upload and calls
 * start, which runs send on a new thread and posts the outcome to the main looper of the given
 * context. send returns null for success and a reason string otherwise. Any thrown exception
 * becomes its message, so every path ends in at most one listener call. The builder setters can be
 * called in any order, but without a URL the listener hears the error "no upload url".
 */
package go.dev.newui.objects.upload;

import android.content.Context;
import android.os.Handler;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Sends one local file to a URL as a multipart/form-data POST (a single part named "file") on a
 * background thread. The listener hears success when the server answers 2xx and its JSON reply,
 * if any, does not say "result": false; otherwise error with the reason.
 */
public class Upload {
    private final Context context;
    private final String filePath;
    private final URL uploadUrl;
    private final UploadListener listener;

    private Upload(UploadBuilder builder) {
        context = builder.context;
        filePath = builder.filePath;
        uploadUrl = builder.uploadUrl;
        listener = builder.listener;
    }

    /**
     * The context must be non-null, because its main looper carries the result back so the
     * listener methods run on the UI thread.
     */
    private void start() {
        new Thread(() -> {
            String failure;
            try {
                failure = send();
            } catch (Exception e) {
                // String.valueOf keeps a missing message from counting as success: an exception
                // without a message reports the text "null".
                failure = String.valueOf(e.getMessage());
            }
            final String message = failure;
            new Handler(context.getMainLooper()).post(() -> {
                if (listener == null) return;
                if (message == null) listener.success();
                else listener.error(message);
            });
        }).start();
    }

    /**
     * Returns null on success, else why it failed.
     */
    private String send() throws Exception {
        if (uploadUrl == null) return "no upload url";
        File file = new File(filePath);
        // The millisecond stamp makes the marker unlikely to appear inside the file; it reads
        // "----Upload" followed by the current time in milliseconds.
        String boundary = "----Upload" + System.currentTimeMillis();
        // The type is guessed from the file extension only; an unknown one such as ".xyz" gives
        // null and falls back to application/octet-stream below.
        String type = URLConnection.guessContentTypeFromName(file.getName());

        HttpURLConnection connection = (HttpURLConnection) uploadUrl.openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                 InputStream in = new FileInputStream(file)) {
                out.write(("--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                        + "Content-Type: " + (type != null ? type : "application/octet-stream") + "\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                byte[] buffer = new byte[8192];
                // Streams the file in 8 KB pieces, so it is never held whole in memory.
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                // The closing delimiter ends with "--". The try block closes both streams before
                // the response is read.
                out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }

            int code = connection.getResponseCode();
            // For codes of 400 and up the body comes from the error stream, which may be null,
            // hence the check below.
            InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String reply = "";
            if (body != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = body.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                body.close();
                reply = bytes.toString("UTF-8");
            }
            // Any non-2xx code fails, 3xx included: a 302 with an empty body gives "HTTP 302 ".
            if (code / 100 != 2) return "HTTP " + code + " " + reply;
            // A reply that starts with "{" but is not valid JSON throws here, and start reports
            // the parse error's message.
            if (reply.trim().startsWith("{") && !new JSONObject(reply).optBoolean("result", true)) return reply;
            return null;
        } finally {
            // This runs on every path, including the early returns and exceptions.
            connection.disconnect();
        }
    }

    public static class UploadBuilder {
        private final Context context;
        private String filePath;
        private URL uploadUrl;
        private UploadListener listener;

        public UploadBuilder(Context context) {
            this.context = context;
        }

        public UploadBuilder filePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public UploadBuilder uploadUrl(URL uploadUrl) {
            this.uploadUrl = uploadUrl;
            return this;
        }

        public UploadBuilder addListener(UploadListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Starts the upload and returns at once.
         */
        public Upload load() {
            // Each call builds and starts a new upload, so calling load twice sends the file
            // twice.
            Upload upload = new Upload(this);
            upload.start();
            return upload;
        }
    }
}
