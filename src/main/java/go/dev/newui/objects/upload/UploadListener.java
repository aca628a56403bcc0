package go.dev.newui.objects.upload;

/**
 * Outcome of an Upload, reported on the main thread.
 */
public interface UploadListener {
    void success();

    void error(String message);
}
