/*
 * Declares a callback that maps a value to another value of the same type.
 */
package alsarex.callback;

public interface CallBackWithResultArgument<T> {
    T Result(T tin);
}
