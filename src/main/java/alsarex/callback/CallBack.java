/*
 * Declares a no-argument, no-result callback that the dialog helpers run when a button is pressed.
 */
package alsarex.callback;

public interface CallBack {
    void Invoke();
}
