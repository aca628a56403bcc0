/*
 * Runs a string-producing job on a new thread and delivers its result back on the calling thread
 * through an Android Handler. Run shows a MyProgress dialog on AppControl.ActiveActivity while the
 * job runs and dismisses it before calling AfterEvent; RunInBackground does the same without a
 * dialog. Both need an active activity and only log when there is none.
 */
package alsarex.utility;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import alsarex.callback.CallBack;
import alsarex.callback.CallBackWithArgument;
import alsarex.callback.CallBackWithResult;

public class ThreadOperator
{
    /**
     * The Handler is a field of the Runnable, so it is created here on the calling thread and
     * bound to that thread's Looper. AfterEvent therefore runs on the caller's thread. A caller
     * without a Looper fails while the Runnable is built, and that failure is caught below.
     */
    public static void Run(CallBack BeforeEvent, final CallBackWithResult<String> PostEvent, final CallBackWithArgument<String> AfterEvent, final String messageTitle, final String waitMessage)
    {
        try
        {
            if(AppControl.ActiveActivity!=null)
            {
                if(BeforeEvent!=null)
                {
                    BeforeEvent.Invoke();
                }

                final MyProgress dia = new MyProgress(AppControl.ActiveActivity, false);
                dia.show();
                Thread thread=new Thread(new Runnable() {
                    public void run() {
                        String message;
                        try {
                            message = PostEvent.Result();
                        }
                        catch (Throwable exc) {
                            Log.i("Hata oldu", "Thread  exception " + exc);
                            // Any Throwable from the job becomes the text "0", so the dialog is
                            // still closed and AfterEvent is still called. Callers then see "0" as
                            // a reply that is not JSON.
                            message = "0";
                        }
                        threadMsg(message);
                    }

                    private void threadMsg(String msg) {
                        Message msgObj = handler.obtainMessage();
                        Bundle b = new Bundle();
                        // A null result is sent as an empty string, so AfterEvent never receives
                        // null from this path.
                        b.putString("message", msg == null ? "" : msg);
                        msgObj.setData(b);
                        handler.sendMessage(msgObj);
                    }

                    private final Handler handler = new Handler() {
                        public void handleMessage(Message msg) {
                            String aResponse = msg.getData().getString("message");
                            try{
                                // A failure to dismiss the dialog is only logged, and AfterEvent
                                // still runs afterwards.
                                dia.dismiss();
                            }
                            catch (Exception ex) {
                                Log.e("dia", ex.getMessage());
                            }

                            AfterEvent.Invoke(aResponse);
                        }
                    };
                });
                thread.start();
            }
            else
            {
                Log.i("Hata", "ActiveActivity yok.");
            }
        }catch (Exception exc)
        {
            Log.i("Hata",exc.getMessage());
            MessageBox.Show(exc);
        }
    }

    public static void RunInBackground(CallBack BeforeEvent, final CallBackWithResult<String> PostEvent, final CallBackWithArgument<String> AfterEvent)
    {
        try
        {
            if(AppControl.ActiveActivity!=null) {

                if(BeforeEvent!=null)
                {
                    BeforeEvent.Invoke();
                }

                // Same thread and Handler setup as Run, without a dialog. A failing job still
                // yields "0", and a null result an empty string.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        String message;
                        try {
                            message = PostEvent.Result();
                        } catch (Throwable exc) {
                            Log.i("Hata oldu", "Thread  exception " + exc);
                            message = "0";
                        }
                        threadMsg(message);
                    }

                    private void threadMsg(String msg) {
                        Message msgObj = handler.obtainMessage();
                        Bundle b = new Bundle();
                        b.putString("message", msg == null ? "" : msg);
                        msgObj.setData(b);
                        handler.sendMessage(msgObj);
                    }

                    private final Handler handler = new Handler() {
                        public void handleMessage(Message msg) {
                            AfterEvent.Invoke(msg.getData().getString("message"));
                        }
                    };
                });
                thread.start();
            }
            else
            {
                Log.i("Hata","ActiveActivity yok.");
            }

        }
        catch (Exception exc)
        {
            Log.i("Hata",exc.getMessage());
            MessageBox.Show(exc);
        }
    }
}
