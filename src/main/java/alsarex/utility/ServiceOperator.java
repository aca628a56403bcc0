/*
 * Sends form-encoded HTTP POST requests to a service address and hands the reply to callbacks.
 * Each public Post* entry point checks for an active activity and network connectivity (PostOnly
 * leaves these checks to ThreadOperator), then uses ThreadOperator to run PostAction on a worker
 * thread, either behind a progress dialog (Run) or without one (RunInBackground). The request body
 * comes from ParameterString, which adds device, version and token fields, or from
 * ParameterStringNotToken, which leaves out the token. The reply text then goes to
 * PostAfterInterpreter, which checks its errorcode field and shows messages, to
 * PostAfterInterpreterNotControl, which only parses it, or unparsed to the caller in PostNotJson.
 * Failures are reported through an optional error callback.
 */
package alsarex.utility;

import android.net.Uri;
import android.util.Log;

import alsarex.callback.CallBack;
import alsarex.callback.CallBackWithArgument;
import alsarex.callback.CallBackWithResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class ServiceOperator {
    /**
     * Overload with no error callback, so failures are only shown to the user or logged.
     */
    public static void Post(Map<String, String> Parameters, String ServiceAddress, final CallBackWithArgument<JSONObject> AfterEvent){
        Post(Parameters,ServiceAddress,AfterEvent,null);
    }
    /**
     * Standard path: the body carries the token, a progress dialog is shown while waiting, and the
     * reply is checked by PostAfterInterpreter. AfterEvent receives the parsed JSON only on
     * success. Each failure branch below calls ErrorEvent when one was given.
     */
    public static void Post(final Map<String, String> Parameters, final String ServiceAddress, final CallBackWithArgument<JSONObject> AfterEvent, final CallBack ErrorEvent){
        try {
            // ActiveActivity is needed both for the connectivity check and for the progress dialog
            // that ThreadOperator.Run attaches to it. Without it the request is not sent.
            if(AppControl.ActiveActivity!=null)
            {
                if(AppControl.InternetConnectionListener(AppControl.ActiveActivity)) {
                    try {
                        ThreadOperator.Run(null, new CallBackWithResult<String>() {
                            @Override
                            public String Result() {
                                // ParameterString is evaluated on the worker thread as well. An
                                // empty token is therefore detected there and answered by
                                // PostAction with a local errorcode reply instead of a network
                                // call.
                                return ServiceOperator.PostAction(ParameterString(Parameters), ServiceAddress);
                            }
                        }, new CallBackWithArgument<String>() {
                            @Override
                            public void Invoke(String obj) {
                                // Runs back on the calling thread after the dialog has been
                                // dismissed, with the reply text or with "0" if the worker threw.
                                PostAfterInterpreter(obj, AfterEvent,ErrorEvent);
                            }
                        }, NWarningMessages.getMessageTitle(), NWarningMessages.getWaitMessage());
                    }catch (Exception ex)
                    {
                        // ThreadOperator.Run catches every Exception itself, so exceptions
                        // reaching this block come from evaluating its arguments, such as the
                        // NWarningMessages lookups.
                        MessageBox.Show(ex);
                        if(ErrorEvent!=null)
                        {
                            ErrorEvent.Invoke();
                        }
                    }
                }
                else
                {
                    // The user is told there is no connection and the request is never started.
                    MessageBox.Show(NWarningMessages.getInternetConnectionError());
                    if(ErrorEvent!=null)
                    {
                        ErrorEvent.Invoke();
                    }
                }
            }
            else
            {
                // With no activity, nothing is shown to the user. The request is dropped, and only
                // the log and ErrorEvent report it.
                Log.i("Hata", "ActiveActivity yok.");
                if(ErrorEvent!=null)
                {
                    ErrorEvent.Invoke();
                }
            }
        }catch(Exception ex)
        {
            Log.i("Hata",ex.getMessage());
            if(ErrorEvent!=null)
            {
                ErrorEvent.Invoke();
            }
        }
    }

    public static void PostNotWait(Map<String, String> Parameters, String ServiceAddress, final CallBackWithArgument<JSONObject> AfterEvent){
        PostNotWait(Parameters,ServiceAddress,AfterEvent,null);
    }
    /**
     * Same checks and reply handling as Post, but the request runs through RunInBackground, so no
     * progress dialog covers the screen while it is pending.
     */
    public static void PostNotWait(final Map<String, String> Parameters, final String ServiceAddress, final CallBackWithArgument<JSONObject> AfterEvent, final CallBack ErrorEvent){
        try {
            if(AppControl.ActiveActivity!=null)
            {
                if(AppControl.InternetConnectionListener(AppControl.ActiveActivity)) {
                    try {
                        ThreadOperator.RunInBackground(null, new CallBackWithResult<String>() {
                            @Override
                            public String Result() {
                                return ServiceOperator.PostAction(ParameterString(Parameters), ServiceAddress);
                            }
                        }, new CallBackWithArgument<String>() {
                            @Override
                            public void Invoke(String obj) {
                                PostAfterInterpreter(obj, AfterEvent,ErrorEvent);
                            }
                        });
                    }catch (Exception ex)
                    {
                        MessageBox.Show(ex);
                        if(ErrorEvent!=null)
                        {
                            ErrorEvent.Invoke();
                        }
                    }
                }
                else
                {
                    MessageBox.Show(NWarningMessages.getInternetConnectionError());
                    if(ErrorEvent!=null)
                    {
                        ErrorEvent.Invoke();
                    }
                }
            }
            else
            {
                Log.i("Hata", "ActiveActivity yok.");
                if(ErrorEvent!=null)
                {
                    ErrorEvent.Invoke();
                }
            }
        }catch(Exception ex)
        {
            Log.i("Hata",ex.getMessage());
            if(ErrorEvent!=null)
            {
                ErrorEvent.Invoke();
            }
        }
    }

    public static void PostOnly(Map<String, String> Parameters, String ServiceAddress, final CallBackWithArgument<JSONObject> AfterEvent){
        PostOnly(Parameters,ServiceAddress,AfterEvent,null);
    }
    /**
     * Skips the activity and connectivity checks and goes straight to RunInBackground.
     * RunInBackground still needs an active activity; without one it only logs, so neither
     * AfterEvent nor ErrorEvent is called. A missing connection instead surfaces as PostAction's
     * Exception= text, which PostAfterInterpreter shows before calling ErrorEvent.
     */
    public static void PostOnly(final Map<String, String> Parameters, final String ServiceAddress, final CallBackWithArgument<JSONObject> AfterEvent, final CallBack ErrorEvent){
        try {
            ThreadOperator.RunInBackground(null, new CallBackWithResult<String>() {
                @Override
                public String Result() {
                    return ServiceOperator.PostAction(ParameterString(Parameters), ServiceAddress);
                }
            }, new CallBackWithArgument<String>() {
                @Override
                public void Invoke(String obj) {
                    PostAfterInterpreter(obj, AfterEvent,ErrorEvent);
                }
            });
        }catch (Exception ex)
        {
            // Unlike the other entry points, no message box is shown here; only ErrorEvent reports
            // the failure.
            if(ErrorEvent!=null)
            {
                ErrorEvent.Invoke();
            }
        }
    }

    public static void PostNotToken(Map<String, String> Parameters, String ServiceAddress, final CallBackWithArgument<JSONObject> AfterEvent){
        PostNotToken(Parameters,ServiceAddress,AfterEvent,null);
    }
    /**
     * Like Post, but the body comes from ParameterStringNotToken. It is sent with no token field
     * and is not blocked when AppControl.Token is empty.
     */
    public static void PostNotToken(final Map<String, String> Parameters, final String ServiceAddress, final CallBackWithArgument<JSONObject> AfterEvent, final CallBack ErrorEvent){
        try {
            if(AppControl.ActiveActivity!=null)
            {
                if(AppControl.InternetConnectionListener(AppControl.ActiveActivity)) {
                    try {
                        ThreadOperator.Run(null, new CallBackWithResult<String>() {
                            @Override
                            public String Result() {
                                return ServiceOperator.PostAction(ParameterStringNotToken(Parameters), ServiceAddress);
                            }
                        }, new CallBackWithArgument<String>() {
                            @Override
                            public void Invoke(String obj) {
                                PostAfterInterpreter(obj, AfterEvent,ErrorEvent);
                            }
                        }, NWarningMessages.getMessageTitle(), NWarningMessages.getWaitMessage());
                    }catch (Exception ex)
                    {
                        MessageBox.Show(ex);
                        if(ErrorEvent!=null)
                        {
                            ErrorEvent.Invoke();
                        }
                    }
                }
                else
                {
                    MessageBox.Show(NWarningMessages.getInternetConnectionError());
                    if(ErrorEvent!=null)
                    {
                        ErrorEvent.Invoke();
                    }
                }
            }
            else
            {
                Log.i("Hata", "ActiveActivity yok.");
                if(ErrorEvent!=null)
                {
                    ErrorEvent.Invoke();
                }
            }
        }catch(Exception ex)
        {
            Log.i("Hata",ex.getMessage());
            if(ErrorEvent!=null)
            {
                ErrorEvent.Invoke();
            }
        }
    }

    public static void PostNotControl(Map<String, String> Parameters, String ServiceAddress, final CallBackWithArgument<JSONObject> AfterEvent){
        PostNotControl(Parameters,ServiceAddress,AfterEvent,null);
    }
    /**
     * Like Post, but the reply goes to PostAfterInterpreterNotControl. Any parseable JSON reaches
     * AfterEvent even if it carries a non-empty errorcode, and no error message box is shown for
     * it.
     */
    public static void PostNotControl(final Map<String, String> Parameters, final String ServiceAddress, final CallBackWithArgument<JSONObject> AfterEvent, final CallBack ErrorEvent){
        try {
            if(AppControl.ActiveActivity!=null)
            {
                if(AppControl.InternetConnectionListener(AppControl.ActiveActivity)) {
                    try {
                        ThreadOperator.Run(null, new CallBackWithResult<String>() {
                            @Override
                            public String Result() {
                                return ServiceOperator.PostAction(ParameterString(Parameters), ServiceAddress);
                            }
                        }, new CallBackWithArgument<String>() {
                            @Override
                            public void Invoke(String obj) {
                                PostAfterInterpreterNotControl(obj, AfterEvent,ErrorEvent);
                            }
                        }, NWarningMessages.getMessageTitle(), NWarningMessages.getWaitMessage());
                    }catch (Exception ex)
                    {
                        MessageBox.Show(ex);
                        if(ErrorEvent!=null)
                        {
                            ErrorEvent.Invoke();
                        }
                    }
                }
                else
                {
                    MessageBox.Show(NWarningMessages.getInternetConnectionError());
                    if(ErrorEvent!=null)
                    {
                        ErrorEvent.Invoke();
                    }
                }
            }
            else
            {
                Log.i("Hata", "ActiveActivity yok.");
                if(ErrorEvent!=null)
                {
                    ErrorEvent.Invoke();
                }
            }
        }catch(Exception ex)
        {
            Log.i("Hata",ex.getMessage());
            if(ErrorEvent!=null)
            {
                ErrorEvent.Invoke();
            }
        }
    }

    public static void PostNotControlNotWait(Map<String, String> Parameters, String ServiceAddress, final CallBackWithArgument<JSONObject> AfterEvent){
        PostNotControlNotWait(Parameters,ServiceAddress,AfterEvent,null);
    }
    /**
     * Combines PostNotControl's unchecked JSON handling with PostNotWait's dialog-free background
     * run.
     */
    public static void PostNotControlNotWait(final Map<String, String> Parameters, final String ServiceAddress, final CallBackWithArgument<JSONObject> AfterEvent, final CallBack ErrorEvent){
        try {
            if(AppControl.ActiveActivity!=null)
            {
                if(AppControl.InternetConnectionListener(AppControl.ActiveActivity)) {
                    try {
                        ThreadOperator.RunInBackground(null, new CallBackWithResult<String>() {
                            @Override
                            public String Result() {
                                return ServiceOperator.PostAction(ParameterString(Parameters), ServiceAddress);
                            }
                        }, new CallBackWithArgument<String>() {
                            @Override
                            public void Invoke(String obj) {
                                PostAfterInterpreterNotControl(obj, AfterEvent,ErrorEvent);
                            }
                        });
                    }catch (Exception ex)
                    {
                        MessageBox.Show(ex);
                        if(ErrorEvent!=null)
                        {
                            ErrorEvent.Invoke();
                        }
                    }
                }
                else
                {
                    MessageBox.Show(NWarningMessages.getInternetConnectionError());
                    if(ErrorEvent!=null)
                    {
                        ErrorEvent.Invoke();
                    }
                }
            }
            else
            {
                Log.i("Hata", "ActiveActivity yok.");
                if(ErrorEvent!=null)
                {
                    ErrorEvent.Invoke();
                }
            }
        }catch(Exception ex)
        {
            Log.i("Hata",ex.getMessage());
            if(ErrorEvent!=null)
            {
                ErrorEvent.Invoke();
            }
        }
    }

    /**
     * Request with a dialog whose reply string reaches AfterEvent unparsed. PostAction's
     * "Exception= ..." text, the "0" produced when the worker throws, and the local {"errorcode" :
     * "token_empty"} reply all arrive as plain text. The back callback is called only for failures
     * before the request starts.
     */
    public static void PostNotJson(Map<String, String> Parameters, String ServiceAddress, final CallBackWithArgument<String> AfterEvent, CallBack back){
        try {
            if(AppControl.ActiveActivity!=null)
            {
                if(AppControl.InternetConnectionListener(AppControl.ActiveActivity)) {
                    try {
                        ThreadOperator.Run(null, new CallBackWithResult<String>() {
                            @Override
                            public String Result() {
                                return ServiceOperator.PostAction(ParameterString(Parameters), ServiceAddress);
                            }
                        }, new CallBackWithArgument<String>() {
                            @Override
                            public void Invoke(String obj) {
                                // AfterEvent gets the text even when it is empty or an error
                                // marker, so callers must inspect it themselves.
                                if(AfterEvent!=null)
                                {
                                    AfterEvent.Invoke(obj);
                                }
                            }
                        }, NWarningMessages.getMessageTitle(), NWarningMessages.getWaitMessage());
                    }catch (Exception ex)
                    {
                        MessageBox.Show(ex);
                        if(back!=null)
                        {
                            back.Invoke();
                        }
                    }
                }
                else
                {
                    MessageBox.Show(NWarningMessages.getInternetConnectionError());
                    if(back!=null)
                    {
                        back.Invoke();
                    }
                }
            }
            else
            {
                Log.i("Hata", "ActiveActivity yok.");
                if(back!=null)
                {
                    back.Invoke();
                }
            }
        }catch(Exception ex)
        {
            Log.i("Hata",ex.getMessage());
            if(back!=null)
            {
                back.Invoke();
            }
        }
    }

    public static void PostNotControlNotToken(Map<String, String> Parameters, String ServiceAddress, final CallBackWithArgument<JSONObject> AfterEvent){
        PostNotControlNotToken(Parameters,ServiceAddress,AfterEvent,null);
    }
    /**
     * Background run with no token field and an unchecked JSON reply. Nothing on this path reads
     * AppControl.Token.
     */
    public static void PostNotControlNotToken(final Map<String, String> Parameters, final String ServiceAddress, final CallBackWithArgument<JSONObject> AfterEvent, final CallBack ErrorEvent){
        try {
            if(AppControl.ActiveActivity!=null)
            {
                if(AppControl.InternetConnectionListener(AppControl.ActiveActivity)) {
                    try {
                        ThreadOperator.RunInBackground(null, new CallBackWithResult<String>() {
                            @Override
                            public String Result() {
                                return ServiceOperator.PostAction(ParameterStringNotToken(Parameters), ServiceAddress);
                            }
                        }, new CallBackWithArgument<String>() {
                            @Override
                            public void Invoke(String obj) {
                                PostAfterInterpreterNotControl(obj, AfterEvent,ErrorEvent);
                            }
                        });
                    }catch (Exception ex)
                    {
                        MessageBox.Show(ex);
                        if(ErrorEvent!=null)
                        {
                            ErrorEvent.Invoke();
                        }
                    }
                }
                else
                {
                    MessageBox.Show(NWarningMessages.getInternetConnectionError());
                    if(ErrorEvent!=null)
                    {
                        ErrorEvent.Invoke();
                    }
                }
            }
            else
            {
                Log.i("Hata", "ActiveActivity yok.");
                if(ErrorEvent!=null)
                {
                    ErrorEvent.Invoke();
                }
            }
        }catch(Exception ex)
        {
            Log.i("Hata",ex.getMessage());
            if(ErrorEvent!=null)
            {
                ErrorEvent.Invoke();
            }
        }
    }

    public static void Post(String ServiceAddress, final CallBackWithArgument<JSONObject> AfterEvent){
        Post(ServiceAddress,AfterEvent,null);
    }
    /**
     * No map is passed, so the body holds only the fields ParameterString adds itself: platform,
     * device id, version, token, and the optional push token and language.
     */
    public static void Post(final String ServiceAddress, final CallBackWithArgument<JSONObject> AfterEvent, final CallBack ErrorEvent){
        try {
            if(AppControl.ActiveActivity!=null)
            {
                if(AppControl.InternetConnectionListener(AppControl.ActiveActivity)) {
                    try {
                        ThreadOperator.Run(null, new CallBackWithResult<String>() {
                            @Override
                            public String Result() {
                                // A null map skips the parameter loop, so the body starts directly
                                // with "platform=android".
                                return ServiceOperator.PostAction(ParameterString(null), ServiceAddress);
                            }
                        }, new CallBackWithArgument<String>() {
                            @Override
                            public void Invoke(String obj) {
                                PostAfterInterpreter(obj, AfterEvent,ErrorEvent);
                            }
                        }, NWarningMessages.getMessageTitle(), NWarningMessages.getWaitMessage());
                    }catch (Exception ex)
                    {
                        MessageBox.Show(ex);
                        if(ErrorEvent!=null)
                        {
                            ErrorEvent.Invoke();
                        }
                    }
                }
                else
                {
                    MessageBox.Show(NWarningMessages.getInternetConnectionError());
                    if(ErrorEvent!=null)
                    {
                        ErrorEvent.Invoke();
                    }
                }
            }
            else
            {
                Log.i("Hata", "ActiveActivity yok.");
                if(ErrorEvent!=null)
                {
                    ErrorEvent.Invoke();
                }
            }
        }catch(Exception ex)
        {
            Log.i("Hata",ex.getMessage());
            if(ErrorEvent!=null)
            {
                ErrorEvent.Invoke();
            }
        }
    }

    /**
     * Builds the URL-encoded request body. Each map entry becomes key=value&, with only the value
     * passed through Uri.encode, so keys must already be form-safe; map iteration order decides
     * field order. With {a: "x y"} and a non-empty token, the result starts
     * "a=x%20y&platform=android&platformid=". When the token is empty, the marker
     * "client_error:token_empty" is returned instead of a body.
     */
    public static String ParameterString(Map<String, String> Parameters) {
        String ParameterToString="";
        if(Parameters!=null)
        {
            for (Map.Entry sobj :Parameters.entrySet())
            {
                // The raw Map.Entry type makes getValue return Object, hence the cast. The
                // trailing & lets the fixed fields follow the last entry directly.
                ParameterToString += sobj.getKey() + "=" + Uri.encode((String) sobj.getValue()) + "&";
            }
        }

        String result;
        // Token is dereferenced without a null check, so it must be non-null here. An empty token
        // selects the error marker below.
        if (!AppControl.Token .isEmpty())
        {
            result = ParameterToString+ "platform=android&platformid=" + AppControl.GetDeviceID() + "&version=" + AppControl.getVersionCode() + "&token=" + AppControl.Token;
            // pushToken and lang are appended only when non-empty, and like token they are added
            // without Uri.encode.
            if (!AppControl.PushToken.isEmpty())
            {
                result += "&pushToken=" + AppControl.PushToken;
            }

            if (!AppControl.CurrentLanguage .isEmpty())
            {
                result += "&lang=" + AppControl.CurrentLanguage;
            }
        }
        else
        {
            // The format is client_error:<code>. PostAction splits on ':' and uses the second part
            // as the errorcode of a locally built reply.
            result= "client_error:token_empty";
        }
        return result;
    }
    /**
     * Same body as ParameterString without the token and push token fields. It never returns the
     * client_error marker, so requests built with it always go to the network.
     */
    public static String ParameterStringNotToken(Map<String, String> Parameters) {
        String ParameterToString="";
        if(Parameters!=null)
        {
            for (Map.Entry sobj :Parameters.entrySet())
            {
                ParameterToString += sobj.getKey() + "=" + Uri.encode((String) sobj.getValue()) + "&";
            }
        }

        String result = ParameterToString+"platform=android&platformid="+AppControl.GetDeviceID() +"&version="+AppControl.getVersionCode();

        if (!AppControl.CurrentLanguage .isEmpty())
        {
            result += "&lang=" + AppControl.CurrentLanguage;
        }

        return result;
    }

    /**
     * Posts to AppControl.ApplicationServer when no service address is given.
     */
    public static String PostAction(String Parameter)
    {
        return PostAction(Parameter, AppControl.ApplicationServer);
    }
    /**
     * Performs a blocking POST and returns the whole response body as one string, so it has to run
     * off the UI thread, as the ThreadOperator callers do. Network errors are not thrown: failures
     * and empty bodies come back as text starting with "Exception= " followed by a message for the
     * user. A client_error body is answered locally: "client_error:token_empty" yields
     * {"errorcode" : "token_empty"} with no connection opened.
     */
    public static String PostAction(String Parameter,String ServiceServer)
    {
        String Result="";
        if(Parameter.contains("client_error")) {
            String[] paramarr=Parameter.split(":");
            Result="{\"errorcode\" : \""+paramarr[1]+"\"}";
        }
        else
        {
            HttpClient httpClient=new DefaultHttpClient();
            try
            {
                // The body is already URL-encoded text, so it is sent as a plain UTF-8
                // StringEntity, with the form content type set by hand.
                HttpPost request=new HttpPost(ServiceServer);
                StringEntity params = new StringEntity(Parameter, HTTP.UTF_8);
                request.addHeader("content-type", "application/x-www-form-urlencoded; charset=utf-8");
                request.setEntity(params);
                HttpResponse response=httpClient.execute(request);
                System.out.println("ServiceServer = " + ServiceServer);

                BufferedReader rd = new BufferedReader (new InputStreamReader(response.getEntity().getContent(),HTTP.UTF_8));
                String line;
                // readLine drops line breaks, so a multi-line body is concatenated with no
                // separator between lines.
                while ((line = rd.readLine()) != null)
                {
                    Result+=line;
                }
                // An empty reply is reported with the not-found message, in the same Exception=
                // form that PostAfterInterpreter recognises.
                if(Result.isEmpty())
                    Result="Exception= "+NWarningMessages.getNotFoundData();
            }
            catch (Exception ex)
            {
                Log.e(ex.getClass().getName(), ex.getMessage());
                // Any exception during the request, such as no connection or an unreachable host,
                // becomes the connection-error message instead of propagating to the worker
                // thread.
                Result="Exception= "+NWarningMessages.getInternetConnectionError();
            }
            finally
            {
                // A new client is created for each call, so its connection manager is shut down on
                // every path to release the connection.
                httpClient.getConnectionManager().shutdown();
            }
        }
        return Result;
    }
    /**
     * Variant in which UrlEncodedFormEntity encodes both names and values. Unlike the string
     * overload, it returns an empty string on failure rather than an Exception= message, and it
     * adds no platform or token fields.
     */
    public static String PostAction(List<NameValuePair> values,String ServiceServer)
    {
        String str="";
        HttpResponse response;
        HttpClient myClient=new DefaultHttpClient();
        try
        {
            HttpPost myConnection=new HttpPost(ServiceServer);
            myConnection.setEntity(new UrlEncodedFormEntity(values, HTTP.UTF_8));
            response=myClient.execute(myConnection);
            BufferedReader rd = new BufferedReader (new InputStreamReader(response.getEntity().getContent(), HTTP.UTF_8));
            String line;
            while ((line = rd.readLine()) != null)
            {
                str+=line;
            }
        }
        catch(Exception e)
        { Log.e(e.getClass().getName(), e.getMessage());}
        finally
        { myClient.getConnectionManager().shutdown();}
        return str;
    }

    public static void PostAfterInterpreter(String obj, CallBackWithArgument<JSONObject> AfterEvent){
        PostAfterInterpreter(obj,AfterEvent,null);
    }
    /**
     * Decides from the reply text whether to call AfterEvent with the parsed JSON or to report an
     * error. Empty text shows the server-result error. Exception= text shows its own message. JSON
     * without errorcode, or with an empty or null errorcode, goes to AfterEvent. A non-empty
     * errorcode goes to the handler registered in AppControl.CustomizedErrors, or else shows
     * errormsg. Every error outcome also calls ErrorEvent.
     */
    public static void PostAfterInterpreter(String obj, CallBackWithArgument<JSONObject> AfterEvent, CallBack ErrorEvent){
        try {
            if(obj.isEmpty()==false)
            {
                // Throwing moves the marker text to the catch block, which strips the prefix and
                // shows the rest: "Exception= <text>" is shown as "<text>".
                if(obj.contains("Exception="))
                {
                    throw new Exception(obj);
                }

                // Text that is not a JSON object, such as the "0" ThreadOperator sends when the
                // worker throws, fails here and ends in the catch block with the server-result
                // error.
                JSONObject response=new JSONObject(obj);
                if(response.has("errorcode"))
                {
                    // A JSON null errorcode is returned by getString as the text "null", so it
                    // counts as success just like an empty code.
                    if(response.getString("errorcode") == null || response.getString("errorcode").isEmpty() || response.getString("errorcode").equalsIgnoreCase("null"))
                    {
                        if(AfterEvent!= null)
                        {
                            AfterEvent.Invoke(response);
                        }
                    }
                    else
                    {
                        // A code registered in CustomizedErrors gets its own handler, called with
                        // the whole response, instead of the default message box.
                        if(AppControl.CustomizedErrors.containsKey(response.getString("errorcode")))
                        {
                            AppControl.CustomizedErrors.get(response.getString("errorcode")).Invoke(response);
                            if(ErrorEvent!=null)
                            {
                                ErrorEvent.Invoke();
                            }
                        }
                        else
                        {
                            // If the reply has no errormsg field, getString throws and the catch
                            // block shows the generic server-result error instead. This happens
                            // for the local token_empty reply unless that code is registered.
                            MessageBox.Show(response.getString("errormsg"));
                            if(ErrorEvent!=null)
                            {
                                ErrorEvent.Invoke();
                            }
                        }
                    }
                }
                else
                {
                    if(AfterEvent!= null)
                    {
                        AfterEvent.Invoke(response);
                    }
                }
            }
            else
            {
                MessageBox.Show(NWarningMessages.getServerResultError());
                if(ErrorEvent!=null)
                {
                    ErrorEvent.Invoke();
                }
            }
        }
        catch (Exception ex)
        {
            System.out.println("e.getMessage() = " + ex.getMessage());
            // Only Exception= text is shown as is, with the prefix removed and trimmed. Every
            // other failure, including malformed JSON and exceptions thrown inside AfterEvent or a
            // custom error handler, shows the generic server-result message.
            MessageBox.Show(obj.contains("Exception=") ? obj.replace("Exception=", "").trim() : NWarningMessages.getServerResultError());
            if(ErrorEvent!=null)
            {
                ErrorEvent.Invoke();
            }
        }
    }

    public static void PostAfterInterpreterNotControl(String obj, CallBackWithArgument<JSONObject> AfterEvent){
        PostAfterInterpreterNotControl(obj,AfterEvent,null);
    }
    /**
     * Parses the reply and passes it to AfterEvent without looking at errorcode, so callers handle
     * service errors themselves. Text that is not JSON, including PostAction's Exception= messages
     * and ThreadOperator's "0", only triggers ErrorEvent, and no message is shown. An empty reply
     * shows a message but does not call ErrorEvent.
     */
    public static void PostAfterInterpreterNotControl(String obj, CallBackWithArgument<JSONObject> AfterEvent, CallBack ErrorEvent){
        try {
            if(obj.isEmpty() == false)
            {
                if(AfterEvent!= null)
                {
                    AfterEvent.Invoke(new JSONObject(obj));
                }
            }
            else {
                // The message joins the server-error text, the fixed code 0000, a line break and
                // the server-result error.
                MessageBox.Show(NWarningMessages.getServerError() + "0000\r\n" + NWarningMessages.getServerResultError());
            }
        }
        catch (Exception exc)
        {
            // Exceptions thrown by AfterEvent itself also land here and are reported only through
            // ErrorEvent.
            if(ErrorEvent!=null)
            {
                ErrorEvent.Invoke();
            }
        }
    }
}
