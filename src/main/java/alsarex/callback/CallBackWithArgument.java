/*
 * Declares a callback that receives one value, such as dialog input text or a background result.
 */
package alsarex.callback;

public interface CallBackWithArgument<T> {
    void Invoke(T t);
}
