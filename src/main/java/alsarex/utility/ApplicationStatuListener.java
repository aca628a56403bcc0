/*
 * Watches connectivity in a cycle of two phases. SystemListen runs a background loop that checks
 * AppControl.InternetConnectionListener every 5 seconds and finishes with "1" once the connection
 * is lost; its completion callback then starts InternetConnectionListener. That phase runs through
 * ThreadOperator.Run with a title and a waiting message, checking until a connection is back, then
 * shows a toast and calls SystemListen again.
 */
package alsarex.utility;

import android.widget.Toast;

import alsarex.callback.CallBackWithArgument;
import alsarex.callback.CallBackWithResult;

public class ApplicationStatuListener {
    public static void SystemListen(){

        ThreadOperator.RunInBackground(null, new CallBackWithResult<String>() {
            @Override
            public String Result() {
                boolean notconnect = false;
                while (!notconnect){
                    try {
                        Thread.sleep(5000);
                        if(!AppControl.InternetConnectionListener(AppControl.ActiveActivity)){
                            notconnect = true;
                            return "1";
                        }
                    } catch (InterruptedException e) {
                        // An interrupt does not end the loop; polling resumes on the next pass.
                        e.printStackTrace();
                    }
                }
                return "0";
            }
        }, new CallBackWithArgument<String>() {
            @Override
            public void Invoke(String pass) {
                if(pass.contains("1")){
                    InternetConnectionListener();
                }
            }
        });
    }
    public static void InternetConnectionListener(){
        ThreadOperator.Run(null, new CallBackWithResult<String>() {
            @Override
            public String Result() {
                boolean wait = true;
                // Checks with no pause between attempts until a connection is reported.
                while (wait){
                    if(AppControl.InternetConnectionListener(AppControl.ActiveActivity)){
                        wait = false;
                    }
                }
                return "0";
            }
        }, new CallBackWithArgument<String>() {
            @Override
            public void Invoke(String passed) {
                Toast.makeText(AppControl.ActiveActivity, NWarningMessages.getInternetConnectionAvaible(), Toast.LENGTH_LONG).show();
                SystemListen();
            }
        }, NWarningMessages.getMessageTitle(), NWarningMessages.getInternetConnectionWait());
    }
}
