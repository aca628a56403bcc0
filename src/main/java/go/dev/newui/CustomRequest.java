package go.dev.newui;

import com.android.volley.Request;

import java.util.Map;

import org.json.JSONObject;

/**
 * One request for RequestHandler: the address, the form fields and the HTTP method (POST unless
 * set). handler and classname name a method to receive the reply when no callback is given.
 */
public class CustomRequest {
    public String url;
    public JSONObject parameters;
    public int method = Request.Method.POST;
    public String handler;
    public String classname;

    public CustomRequest url(String url) {
        this.url = url;
        return this;
    }

    public CustomRequest parameters(Map<String, ?> parameters) {
        this.parameters = new JSONObject(parameters);
        return this;
    }
}
