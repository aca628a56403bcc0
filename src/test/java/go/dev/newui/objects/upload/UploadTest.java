/*
 * Runs Upload against a local HttpServer and checks the outcome reported to its listener.
 * startServer stores each request's Content-Type header and body in received. It answers 200 with
 * result true when the path starts with /ok, and 500 with result false otherwise. upload writes a
 * small temp file, starts the upload, then polls for about five seconds while idling the main
 * looper, where the listener callbacks are expected to arrive.
 */
package go.dev.newui.objects.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private HttpServer server;
    private String received = "";
    /**
     * Holds success, or error plus the message, once the listener fires; null means no callback
     * has come yet.
     */
    private final String[] outcome = {null};

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
                received = exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + body.toString("UTF-8");
            }
            boolean ok = exchange.getRequestURI().getPath().startsWith("/ok");
            byte[] reply = (ok ? "{\"result\":true}" : "{\"result\":false}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(ok ? 200 : 500, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void upload(String path) throws Exception {
        File photo = File.createTempFile("album", ".jpg");
        Files.write(photo.toPath(), "photo-bytes".getBytes(StandardCharsets.UTF_8));
        new Upload.UploadBuilder(RuntimeEnvironment.getApplication())
                .filePath(photo.getPath())
                .uploadUrl(new URL("http://127.0.0.1:" + server.getAddress().getPort() + path + "?token=t"))
                .addListener(new UploadListener() {
                    @Override
                    public void success() {
                        outcome[0] = "success";
                    }

                    @Override
                    public void error(String message) {
                        outcome[0] = "error " + message;
                    }
                }).load();
        // The loop runs 250 rounds of 20 ms, about five seconds; if no callback arrives, outcome
        // stays null and the assertions fail.
        for (int i = 0; i < 250 && outcome[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theFileReachesTheServerAsAMultipartPart() throws Exception {
        upload("/ok/profile/upload/album/");
        assertEquals("success", outcome[0]);
        // received is used as the assertion message, so a failure shows exactly what the server
        // got.
        assertTrue(received, received.startsWith("multipart/form-data; boundary="));
        assertTrue(received, received.contains("name=\"file\"; filename=\"" ));
        assertTrue(received, received.contains("photo-bytes"));
    }

    @Test
    public void aServerErrorIsReportedAsAnError() throws Exception {
        upload("/fail/");
        // The 500 reply is expected to be reported as an error message starting with HTTP 500.
        assertTrue(outcome[0], outcome[0].startsWith("error HTTP 500"));
    }
}
