/*
 * Declares a callback that produces a value, used as the body of background work.
 */
package alsarex.callback;

public interface CallBackWithResult<T> {
    T Result();
}
