/*
 * Wraps the REST calls of the MakanKaki invite server. These cover sign-up and sign-in by email
 * and activation code, and invites with their recipients, proposed dates, confirmations and
 * messages. New resources are addressed through getUrl under the API prefix; existing ones are
 * addressed by the URIs the server returned, through getResourceUrl. Calls made for the signed-in
 * user add that user's URI, read through UserUtility, as the "user" field. GET and POST go through
 * SoshiokVolley.get and post. PUT and DELETE are built by send with their own retry policy and
 * added to the same queue.
 */
package sg.peltetia.soshiok_android.networking;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.model.MMKUser;
import sg.peltetia.soshiok_android.utility.UserUtility;

/**
 * Client of the MakanKaki (Invy) invite server. Its resources are named by URIs
 * ("/api/v1/invite/12/"), and the signed-in MakanKaki user names itself by its own URI (the
 * "user" parameter). Lists answer {"meta":{...}, "objects":[...]}. Requests go through
 * SoshiokVolley's queue.
 */
public class MakanKakiAPI {
    private static String mmkClientUrl = "http://api.makankaki.example";
    /**
     * getUrl puts this prefix between the base url and the path, so getUrl("invite/") ends in
     * "/api/v1/invite/". Callers pass paths with their trailing slash.
     */
    private static String apiPath = "/api/v1/";

    private MakanKakiAPI() {

    }

    public static String getUrl(String path) {
        return mmkClientUrl + apiPath + path;
    }

    /*
     * Url of a resource named by its URI
     */
    public static String getResourceUrl(String resourceUri) {
        // No prefix is added because resource URIs already begin with the API path, so
        // "/api/v1/invite/12/" is appended to the base url as is.
        return mmkClientUrl + resourceUri;
    }

    private static String userUri(Context mContext) {
        MMKUser user = UserUtility.getMMKUser(mContext);
        // With no stored MakanKaki user this returns "", and the request still goes out with an
        // empty user value.
        return user == null ? "" : user.getResourceUri();
    }

    private static String encode(String value) {
        try {
            // Percent-encodes as UTF-8. If that charset were unsupported, the raw value is
            // returned after the stack trace is printed.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return value;
        }
    }

    private static JSONObject body(String... keyValues) {
        JSONObject params = new JSONObject();
        try {
            // Arguments are read as key, value pairs, and a trailing key with no value is dropped.
            // For example, body("a", "1", "b") gives {"a":"1"}.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                params.put(keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    static public void send(int method, String url, JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(method, url, params, listener, errorListener);

        // Volley retry policy: a 20 second timeout and up to 2 retries, so at most three tries.
        // The backoff multiplier of 1 keeps every attempt at the same 20 seconds.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                2,
                1f)
        );

        // updateInvite, deleteInvite and deleteResource reach the queue through this method; the
        // other calls reach it through SoshiokVolley.
        SoshiokVolley.getRequestQueue().add(jsObjRequest);
    }

    /*
     * Sign up: look the email up; an empty list means it has no account yet
     */
    public static void signup(String email, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        HashMap<String, String> params = new HashMap<String, String>();
        // The email is encoded here, before it goes into the parameter map.
        params.put("email", encode(email));
        SoshiokVolley.get(getUrl("user/"), params, listener, errorListener);
    }

    /*
     * Create the account; the server mails its activation code. Answers the user
     */
    public static void createUser(String email, String firstName, String lastName, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        SoshiokVolley.post(getUrl("user/"), body("email", email, "first_name", firstName, "last_name", lastName), listener, errorListener);
    }

    /*
     * Sign in with the email and the activation code. Answers the user
     */
    public static void signin(String email, String activationCode, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        SoshiokVolley.post(getUrl("user/signin/"), body("email", email, "activation_code", activationCode), listener, errorListener);
    }

    /*
     * Have a new activation code mailed
     */
    public static void resendActivationCode(String email, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        SoshiokVolley.post(getUrl("user/activation_code/"), body("email", email), listener, errorListener);
    }

    /*
     * The user's invites, sent or received, newest first
     */
    public static void getInvites(Context mContext, int limit, int offset, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        HashMap<String, String> params = new HashMap<String, String>();
        // The user URI is encoded like the email in signup; an absent user sends an empty value.
        params.put("user", encode(userUri(mContext)));
        // Numbers become decimal strings, so limit 20 is sent as "20".
        params.put("limit", limit + "");
        params.put("offset", offset + "");
        SoshiokVolley.get(getUrl("invite/"), params, listener, errorListener);
    }

    /*
     * A new invite (duration in minutes). Answers the invite with its resource_uri
     */
    public static void createInvite(Context mContext, String subject, String location, String extraInformation, int duration, String timezone,
                                    Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Every body value is a string, including duration: 90 minutes is sent as "90".
        JSONObject params = body("user", userUri(mContext), "subject", subject, "location", location,
                "extra_information", extraInformation, "duration", duration + "", "timezone", timezone);
        SoshiokVolley.post(getUrl("invite/"), params, listener, errorListener);
    }

    public static void updateInvite(Context mContext, String inviteUri, String subject, String location, String extraInformation, int duration,
                                    Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        JSONObject params = body("user", userUri(mContext), "subject", subject, "location", location,
                "extra_information", extraInformation, "duration", duration + "");
        // The invite is replaced at its own URI with PUT. Unlike createInvite, no timezone is
        // sent.
        send(Request.Method.PUT, getResourceUrl(inviteUri), params, listener, errorListener);
    }

    /*
     * The sender deletes the invite, a recipient leaves it
     */
    public static void deleteInvite(Context mContext, String inviteUri, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // DELETE is sent with a null body, so the user URI goes into the query string. It is
        // encoded by hand because this url is not built from a parameter map.
        send(Request.Method.DELETE, getResourceUrl(inviteUri) + "?user=" + encode(userUri(mContext)), null, listener, errorListener);
    }

    public static void addRecipient(String inviteUri, String email, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        SoshiokVolley.post(getUrl("recipient/"), body("invite", inviteUri, "email", email), listener, errorListener);
    }

    /*
     * starts_at: yyyy-MM-dd'T'HH:mm:ss
     */
    public static void addDate(String inviteUri, String startsAt, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        SoshiokVolley.post(getUrl("date/"), body("invite", inviteUri, "starts_at", startsAt), listener, errorListener);
    }

    public static void getDate(String dateUri, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // An empty map is passed because the date URI alone names the resource.
        SoshiokVolley.get(getResourceUrl(dateUri), new HashMap<String, String>(), listener, errorListener);
    }

    /*
     * Delete a recipient or a date by its URI
     */
    public static void deleteResource(String resourceUri, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.DELETE, getResourceUrl(resourceUri), null, listener, errorListener);
    }

    /*
     * The user can (confirm) or cannot make one date
     */
    public static void confirmDate(Context mContext, String dateUri, boolean confirm, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // confirm is sent as the string "true" or "false".
        SoshiokVolley.post(getUrl("confirmation/"), body("user", userUri(mContext), "date", dateUri, "confirm", confirm + ""), listener, errorListener);
    }

    /*
     * The user can make none of the invite's dates
     */
    public static void cantMakeIt(Context mContext, String inviteUri, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        SoshiokVolley.post(getUrl("cant_make/"), body("user", userUri(mContext), "invite", inviteUri), listener, errorListener);
    }

    public static void getMessages(String inviteUri, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("invite", encode(inviteUri));
        // Asks for up to 100 messages; no offset is sent.
        params.put("limit", "100");
        SoshiokVolley.get(getUrl("message/"), params, listener, errorListener);
    }

    public static void postMessage(Context mContext, String inviteUri, String messageBody, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        SoshiokVolley.post(getUrl("message/"), body("user", userUri(mContext), "invite", inviteUri, "body", messageBody), listener, errorListener);
    }
}
