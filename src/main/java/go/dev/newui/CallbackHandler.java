package go.dev.newui;

/**
 * Receives the reply of a RequestHandler request.
 */
public interface CallbackHandler<T> {
    void onResponse(T response);
}
