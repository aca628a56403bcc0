/*
 * Holds a returned value; T reads the Returned field of the object passed in, not of this one.
 */
package alsarex.callback;

public class CallBackResult<T> {
    public T Returned;
    public Object T(CallBackResult<T> result) {
        return result.Returned;
    }
}
