/*
 * Builds and sends the app's HTTP calls to its own backend servers and to Facebook, Foursquare and
 * OneMap, handing raw JSON or text to callbacks. One static Volley RequestQueue, created by init,
 * is shared by every instance, and init must run before any request. The factory methods return
 * lazily built instances that differ only in the base url that getUrl puts before a path. Most
 * endpoint methods fill a query map or JSON body and pass it to the static get, getArray or post
 * helpers, which build the query with generateFullUrl, set one retry policy and enqueue. Upload,
 * OneMap and ads calls use AQuery instead.
 */
package sg.peltetia.soshiok_android.networking;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.model.MNews;
import sg.peltetia.soshiok_android.model.MRecipeGroup;
import sg.peltetia.soshiok_android.utility.UserUtility;

/**
 * Only the get*Client factories build instances, since the constructor is private. Instances hold
 * nothing but a base url, and all of them share the static queue.
 */
public class SoshiokVolley {
    /**
     * Base address that getUrl puts before each path. Only the factory that creates the instance
     * sets it, right after construction, and nothing changes it afterwards.
     */
    private String url;

    /**
     * Cached instances, each created on the first call to its factory and returned again on every
     * later call.
     */
    private static SoshiokVolley vnvClient;
    private static SoshiokVolley sfClient;
    private static SoshiokVolley gmClient;
    private static SoshiokVolley ssoClient;
    private static SoshiokVolley gmApi;
    /**
     * Base for getSfClient and getUrlBySoshiokServer. ssoClientUrl holds the same string, so the
     * sso and sf clients reach the same host through two separate objects.
     */
    private static String sfClientUrl = "https://api.food-portal.example";
    /**
     * Base for getVnvClient, getUrlByVnvServer and the ads call. Those two methods use this field
     * directly, not the instance url.
     */
    private static String vnvClientUrl = "https://backend-app.example/api";
    /**
     * This field and the next are complete endpoints passed straight to get by the two place
     * searches. No path is appended to them.
     */
    private static String fbGraphUrl = "https://graph.facebook.com/search";
    private static String foursquareGraphUrl = "https://api.foursquare.com/v2/venues/search";
    private static String ssoClientUrl = "https://api.food-portal.example";
    /**
     * Project endpoint of the OneMap geometry service, called through AQuery by
     * getRestaurantGeometry.
     */
    private static String getGeometryUrl = "http://www.onemap.sg/arcgis/rest/services/Utilities/Geometry/GeometryServer/project";
    private final static String TAG = "SoshiokVolley";

    /**
     * Leaves url null. Each factory assigns it immediately after calling this constructor.
     */
    private SoshiokVolley(){

    }

    /**
     * Must run before any request. It builds the shared Volley queue from the given context, and
     * Volley starts the queue's dispatch threads. A second call replaces the static reference with
     * a new queue.
     */
    public static void init(Context context) {
        mRequestQueue = Volley.newRequestQueue(context);
    }

    /**
     * The static helpers use this, so a missing init fails fast with IllegalStateException.
     * Methods that read mRequestQueue directly would throw NullPointerException in that case
     * instead.
     */
    public static RequestQueue getRequestQueue(){
        if ( mRequestQueue != null ){
            return mRequestQueue;
        }else{
            throw new IllegalStateException("RequestQueue not initialized");
        }
    }

    /**
     * Creates the instance on the first call and returns the same object afterwards. It starts
     * from the same base string as getSfClient but is a different object.
     */
    public static SoshiokVolley getSsoClient(){
        if (ssoClient == null){
            ssoClient = new SoshiokVolley();
            ssoClient.url = ssoClientUrl;
        }

        return ssoClient;
    }

    /**
     * Same lazy pattern as getSsoClient, with sfClientUrl as the base.
     */
    public static SoshiokVolley getSfClient(){
        if (sfClient == null){
            sfClient = new SoshiokVolley();
            sfClient.url = sfClientUrl;
        }

        return sfClient;
    }


    /**
     * Same lazy pattern, with vnvClientUrl as the base, so getUrl and getUrlByVnvServer give the
     * same result on this instance.
     */
    public static SoshiokVolley getVnvClient(){
        if (vnvClient == null){
            vnvClient = new SoshiokVolley();
            vnvClient.url = vnvClientUrl;
        }

        return vnvClient;
    }



    public String getUrl(String path){
        return url + "/" + path;
    }

    /**
     * Ignores this instance's url and always builds on the vnv base. Calls such as the presenter
     * lookup therefore reach that server whichever client runs them.
     */
    public String getUrlByVnvServer(String path){
        return vnvClientUrl + "/" + path;
    }

    /**
     * Ignores this instance's url and always builds on sfClientUrl.
     */
    public String getUrlBySoshiokServer(String path){
        return sfClientUrl + "/" + path;
    }



    /**
     * Adds a "?" and then each entry as key=value&, in HashMap key order, which is unspecified. A
     * trailing "&" is always left. Values are not escaped, so free text must be encoded first.
     * Example: ".../news" with page=2 and per_page=10 gives ".../news?page=2&per_page=10&", or the
     * same pairs in the other order. An empty map returns the url unchanged, and a null map throws
     * NullPointerException.
     */
    public static String generateFullUrl(String url, HashMap<String, String> params){
        if (params.keySet().size() > 0) {
            url += "?";
            for (String key : params.keySet()){
                url += key + "=" + params.get(key) + "&";
            }

        }
        return url;

    }

    /**
     * GET that expects a JSON object body. listener receives the parsed object; errorListener
     * receives network, timeout or parse errors. init must have run.
     */
    static public void get(String url,  HashMap<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        RequestQueue mRequestQueue = getRequestQueue();
        String fullUrl = generateFullUrl(url, params);
        // A null body with GET means no request body is sent.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.GET, fullUrl, null, listener, errorListener);

        // Volley's DefaultRetryPolicy with a 20000 ms first timeout, at most 2 retries and
        // multiplier 1. Each retry adds the current timeout to itself, so the attempts wait 20 s,
        // 40 s and 80 s before errorListener fires.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                2,
                1f)
        );

        mRequestQueue.add(jsObjRequest);
    }

    /**
     * Same as get, but the body is parsed as a JSON array. Despite its name, path must be a full
     * url.
     */
    static public void getArray(String path,  HashMap<String, String> params, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        RequestQueue mRequestQueue = getRequestQueue();
        String fullUrl = generateFullUrl(path, params);

        // The url-only JsonArrayRequest constructor issues a GET with no body.
        JsonArrayRequest jsObjRequest = new JsonArrayRequest(fullUrl, listener, errorListener);

        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                2,
                1f)
        );

        mRequestQueue.add(jsObjRequest);
    }

    /**
     * Same GET, retry policy and enqueue as get. Here it serves the reservation endpoint of
     * getAllReservationsNewAPI.
     */
    static public void getJSONObjectNewAPI(String url,  HashMap<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        RequestQueue mRequestQueue = getRequestQueue();
        String fullUrl = generateFullUrl(url, params);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, fullUrl, null, listener, errorListener);

        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                2,
                1f)
        );

        mRequestQueue.add(jsObjRequest);
    }

    /**
     * POSTs params as a JSON body. postUrl is used as given, and no query string is added to it.
     */
    static public void post(String postUrl, JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        RequestQueue mRequestQueue = getRequestQueue();

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, postUrl, params, listener, errorListener);

        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                2,
                1f)
        );

        
        mRequestQueue.add(jsObjRequest);

        // The log line is written only after enqueueing, so it appears even when the request later
        // fails.
        Log.e("SoshiokVolley", "post url: " + postUrl);
    }



    /*
     * Get Top Stories
     */
    public  void getTopStories(Context mContext, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        HashMap<String, String> params = new HashMap<String, String>();

        // With an empty map, generateFullUrl adds no "?", so the request goes to the bare
        // topstories url.
        SoshiokVolley.get(getUrl("article/topstories"), params, listener, errorListener);

    }


    /*
     * Get all news
     */
    public  void getAllNews(Context mContext, int page,
                            Response.Listener<JSONObject> listener,
                            Response.ErrorListener errorListener) {
        // Guests get an empty token, which still goes out as "token=" in the query.
        String token = "";

        if (UserUtility.getUser(mContext) != null) {
            token = UserUtility.getUser(mContext).getToken();
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("type", "all");
        params.put("page", page+"");
        // Page size is fixed at 10, and page is passed on unchanged.
        params.put("per_page", 10 + "");
        params.put("token", token);

        SoshiokVolley.get(getUrl("news"), params, listener, errorListener);
    }


    /*
    * get *presenter* information from the vnv server
     */

    public  void getPresenterInforFromPeltetia(Context mContext, String type, String ids,
                                             Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        String token= "";

        if (UserUtility.getUser(mContext) != null){
            token = UserUtility.getUser(mContext).getToken();
        }

        HashMap<String, String> params = new HashMap<String, String>();
        // ids is sent unchanged and unescaped, so it must already be safe to put in a query.
        params.put("object_ids", ids);
        params.put("type", type);
        params.put("token", token);

        // Uses the vnv base whatever this instance's url is, and expects a JSON array.
        SoshiokVolley.getArray(getUrlByVnvServer("presenter"), params, listener, errorListener);

    }

    /*
         * Search news
         */
    public  void searchNews(String searchTerm, int page
            , Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        HashMap<String, String> params = new HashMap<String, String>();
        try {
            // Encoded here because generateFullUrl does not escape values. Java always supports
            // UTF-8, so the catch never runs; if it did, the title key would be missing.
            params.put("title", URLEncoder.encode(searchTerm, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.put("page", page+"");
        params.put("per_page",10 + "");

        // Same news path as getAllNews, filtered by title instead of type and sent without a
        // token.
        SoshiokVolley.get(getUrl("news"), params, listener, errorListener);
    }

    /*
    * Get most view article
     */
    public  void getMostViewedArticle(Context mContext, String type, int page
            , Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("type", type);
        params.put("page", page+"");
        params.put("per_page", 10+ "");

        // Methods that read getUser send an empty token for guests, but this one leaves the token
        // key out when isLogin is false.
        if (UserUtility.isLogin(mContext)) {
            params.put("token", UserUtility.getUser(mContext).getToken());
        }

        SoshiokVolley.getArray(getUrl("presenter/mostview"), params, listener, errorListener);
    }



    /*
     * Get most commented news
     */
    public  void getMostCommentNews(Context mContext, int page,
                                    Response.Listener<JSONArray> listener,
                                    Response.ErrorListener errorListener) {
        String token= "";

        if (UserUtility.getUser(mContext) != null){
            token= UserUtility.getUser(mContext).getToken();
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", page+"");
        params.put("per_page", 10 + "");
        params.put("token", token);

        SoshiokVolley.getArray(getUrl("presenter/most_commented_news"), params, listener, errorListener);
    }



    /*
         * Get news by ids
         */
    public  void getNewsByIds(List<MNews> newsArr,
                              Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        // The joined id string from MNews.getIdsFromNews goes out unchanged as news_id.
        String ids = MNews.getIdsFromNews(newsArr);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("news_id", ids);

        SoshiokVolley.get(getUrl("news"), params, listener, errorListener);
    }


    /**
     * Overload for callers that already hold the id string; the request is the same.
     */
    public  void getNewsByIds(String ids,
                              Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("news_id", ids);
        SoshiokVolley.get(getUrl("news"), params, listener, errorListener);
    }




    /*
             * Like an object
             */
    public  void likeObject(Context mContext, String type, String id, String name, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        JSONObject params = new JSONObject();
        try {
            // getUser is used without a null check, so a logged-in user is required. Otherwise
            // getToken throws NullPointerException, which the JSONException catch does not handle,
            // and nothing is sent.
            params.put("token", UserUtility.getUser(mContext).getToken());
            params.put("type", type);
            params.put("object_id", id);
            params.put("object_name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sent as a JSON body to the likes path on this instance's base.
        SoshiokVolley.post(getUrl("likes"), params, listener, errorListener);
    }


    /*
     * Rate an object
     */
    public  void rateObject(Context mContext, String type, String id, String rate, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        JSONObject params = new JSONObject();
        try {
            // Same logged-in precondition as likeObject.
            params.put("token", UserUtility.getUser(mContext).getToken());
            params.put("type", type);
            params.put("object_id", id);
            // rate is a String, so the body carries it as a JSON string, not a number.
            params.put("rate", rate);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SoshiokVolley.post(getUrl("rateables"), params, listener, errorListener);
    }


    /*
     * Comment for an object
     */
    public  void commentObject(Context mContext, String type, String id, String name,String content, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        JSONObject params = new JSONObject();
        try {
            Log.e(TAG, "type: " + type);
            Log.e(TAG, "id: " + id);
            Log.e(TAG, "name: " + name);
            Log.e(TAG, "content: " + content);
            // Needs a logged-in user for the same reason as likeObject. The log lines above run
            // first, so they appear even if this line throws.
            params.put("token", UserUtility.getUser(mContext).getToken());
            params.put("type", type);
            params.put("object_id", id);
            params.put("object_name", name);
            params.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SoshiokVolley.post(getUrl("comments"), params, listener, errorListener);
    }


    /*
         * Get comments for an object
         */
    public  void getCommentsForObject(String type, String id, int page, Response.Listener<JSONArray> listener,
                                      Response.ErrorListener errorListener) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("type", type);
        params.put("object_id", id);
        params.put("page",page+"");
        // Comments come 10 per page, and the response is expected as a JSON array.
        params.put("per_page",10+"");

        SoshiokVolley.getArray(getUrl("comments"), params, listener, errorListener);
    }



    /*
         * Get comments count for an object
         */
    public void getCommentsCountForObject(String type, String id, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("type", type);
        params.put("object_id", id);

        // Same comments/count path as the list variant, but with a single object_id and a JSON
        // object response.
        SoshiokVolley.get(getUrl("comments/count"), params, listener, errorListener);
    }

    /*
     * Get comments count for list objects
     */
    public void getListCommentsCountForObject(String type, List<String> ids,
                                              Response.Listener<JSONArray> listener,
                                              Response.ErrorListener errorListener) {

        // Builds a comma list that ends with a comma: ["4", "9"] becomes "4,9,". An empty list
        // sends an empty object_ids, and a null list throws NullPointerException.
        String listIds = new String();
        for (String id : ids) {
            listIds += id + ",";
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("type", type);
        params.put("object_ids", listIds);

        SoshiokVolley.getArray(getUrl("comments/count"), params, listener, errorListener);
    }

    /*
         * View an object
         */
    public  void viewObject(String type, String id, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The body carries no token, so this call does not need a logged-in user.
        JSONObject params = new JSONObject();
        try {
            params.put("type", type);
            params.put("object_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Posted to the vnv base regardless of this instance's url.
        SoshiokVolley.post(getUrlByVnvServer("viewables"), params, listener, errorListener);
    }


    /*
             * Bookmark an object
             */
    public  void bookmarkObject(Context mContext, String type, String id, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        JSONObject params = new JSONObject();
        try {
            // Requires a logged-in user, as in likeObject.
            params.put("token", UserUtility.getUser(mContext).getToken());
            params.put("type", type);
            params.put("object_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SoshiokVolley.post(getUrl("bookmarks"), params, listener, errorListener);
    }

    /*
             * Unbookmark an object
             */
    public  void unbookmarkObject(Context mContext, String type, String id, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        JSONObject params = new JSONObject();
        try {
            params.put("token", UserUtility.getUser(mContext).getToken());
            params.put("type", type);
            params.put("object_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Same body as bookmarkObject, sent to the unbookmark path.
        SoshiokVolley.post(getUrl("bookmarks/unbookmark"), params, listener, errorListener);
    }


    public void getBookmarks(int page, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
    }



    /*
     * Get ads for Home button
     */
    public  void getAdsForHomeButton(Context mContext, AjaxCallback<JSONArray> callback) {
        // The type is fixed in the url, so no params map is built.
        String url = vnvClientUrl + "/ads?type=iphone";
        AQuery aq = new AQuery(mContext);

        // AQuery performs this GET instead of the shared Volley queue and reports through
        // callback, so cancelAllRequests does not reach it.
        aq.ajax(url, JSONArray.class, callback);
    }


    /*
     * Get all reviews
     */
    public void getAllReviews(int page,
                              Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", page+"");
        params.put("per_page", 10+"");

        // Plain paged list of reviews, 10 per page, with no token.
        SoshiokVolley.get(getUrl("reviews"), params, listener, errorListener);
    }


    /*
     * Get all Reviewers
     */
    public void getAllReviewers(int page,
                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();
        // Sends orderP=TRUE and a page size of 99 rather than the usual 10.
        params.put("orderP", "TRUE");
        params.put("page", page+"");
        params.put("per_page", 99+"");

        SoshiokVolley.get(getUrl("reviewer"), params, listener, errorListener);
    }




    /*
     * Get all reviews by a reviewer
     */
    public void getReviewsByReviewer(String reviewer_id, int page,
                                     Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("reviewer_id", reviewer_id);
        params.put("page", page+"");
        params.put("per_page", 10+"");

        // Same reviews path as getAllReviews, narrowed by reviewer_id.
        SoshiokVolley.get(getUrl("reviews"), params, listener, errorListener);
    }

    /*
     * Get all reviews nearby
     */
    public void getNearbyReviews(String latitude, String longitude, int page,
                                 Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();
        // Latitude and longitude are strings sent as given, with no format or range check.
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        params.put("page", page+"");
        params.put("per_page", 10+"");

        SoshiokVolley.get(getUrl("reviews/nearby"), params, listener, errorListener);
    }


    /*
     * Search reviews
     */
    public void searchReviews(String searchTerm, int page,
                              Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();
        try {
            // Encoded for the same reason as in searchNews.
            params.put("title", URLEncoder.encode(searchTerm, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.put("page", page+"");
        params.put("per_page", 10+"");

        SoshiokVolley.get(getUrl("reviews"), params, listener, errorListener);
    }


    /*
     * Get most commented reviews
     */
    public  void getMostCommentReviews(Context mContext, int page,
                                       Response.Listener<JSONArray> listener,
                                       Response.ErrorListener errorListener) {
        String token= "";

        if (UserUtility.getUser(mContext) != null){
            token= UserUtility.getUser(mContext).getToken();
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", page+"");
        params.put("per_page", 10 + "");
        params.put("token", token);

        // Same token handling and paging as getMostCommentNews, on the reviews path under
        // presenter.
        SoshiokVolley.getArray(getUrl("presenter/most_commented_reviews"), params, listener, errorListener);
    }

    /*
         * Get most read reviews
         */
    public  void getMostReadReviews(Context mContext, int page,
                                       Response.Listener<JSONArray> listener,
                                       Response.ErrorListener errorListener) {
        String token= "";

        if (UserUtility.getUser(mContext) != null){
            token= UserUtility.getUser(mContext).getToken();
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", page+"");
        params.put("per_page", 10 + "");
        params.put("token", token);

        SoshiokVolley.getArray(getUrl("presenter/most_read_reviews"), params, listener, errorListener);
    }


    /*
     * Get reviews by array ids
     */

    public  void getReviewsByIds(String ids,
                              Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();
        // ids goes out unescaped as a single review_id value on the reviews path.
        params.put("review_id", ids);
        SoshiokVolley.get(getUrl("reviews"), params, listener, errorListener);
    }



    /*
    * Build the booking (reservation) url for a restaurant by name; no request is sent
     */

    public  void getBookingUrlByRestaurantName(String name,
                              Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();
        try {
            // The name is percent-encoded here because generateFullUrl adds no escaping.
            params.put("name", URLEncoder.encode(name, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String URL = generateFullUrl(getUrl("reservations/booking"), params);

        Log.v("volley", "for booking, full url is " + URL);
    }

    /*
    * Project the given coordinates to geometry "x", "y" information via OneMap
     */

    public  void getRestaurantGeometry(Context mContext, String latitude, String longitude, AjaxCallback<JSONObject> callback) {

        try {
            // Wraps one point in the shape the projection service reads:
            // {"geometryType":"esriGeometryPoint","geometries":[{"x":longitude,"y":latitude}]}.
            JSONObject jsonXY = new JSONObject();
            // x takes the longitude and y the latitude, the usual x/y order for geographic points.
            // Both values stay strings.
            jsonXY.put("x", longitude);
            jsonXY.put("y", latitude);

            JSONArray jsonArr = new JSONArray();
            jsonArr.put(jsonXY);

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("geometryType", "esriGeometryPoint");
            jsonObj.put("geometries", jsonArr);

            // Add params
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("f", "json");
            // inSR and outSR name the input and output spatial references of the projection, and
            // f=json asks for a JSON reply.
            params.put("inSR", "4326");
            params.put("outSR", "3414");
            // The whole geometry JSON is sent as a single form value.
            params.put("geometries", jsonObj.toString());


            AQuery aq = new AQuery(mContext);

            // AQuery's map overload sends params as a POST form and passes the parsed JSON object
            // to callback.
            aq.ajax(getGeometryUrl, params, JSONObject.class, callback);
        }catch (JSONException je){
            // If building the JSON fails, ajax is skipped and only this log line records the
            // failure, so callback is not invoked.
            Log.e(TAG, je.toString());
        }

    }


    /*
     * Get all deliveries
     */
    public  void getAllDeliveries(Context mContext, String type, int page,
                            Response.Listener<JSONArray> listener,
                            Response.ErrorListener errorListener) {
        String token = "";

        if (UserUtility.getUser(mContext) != null) {
            token = UserUtility.getUser(mContext).getToken();
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", page+"");
        params.put("per_page", 10 + "");
        params.put("token", token);
        // type must not be null. Only "popular" and "featured" add a filter; any other value, such
        // as "all", fetches the unfiltered list.
        if (type.equals("popular") || type.equals("featured")){
            params.put("filter", type);
        }

        SoshiokVolley.getArray(getUrl("deliveries"), params, listener, errorListener);
    }

    /*
     * Get delivery by id
     */
    public  void getDeliveryById(Context mContext, String id, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String token = "";

        if (UserUtility.getUser(mContext) != null) {
            token = UserUtility.getUser(mContext).getToken();
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", token);

        // id is placed into the path unencoded: id "12" gives ".../deliveries/12?token=...&".
        SoshiokVolley.get(getUrl("deliveries/" + id), params, listener, errorListener);
    }



    /*
     * Search delivery
     */
    public  void searchDeliveries(Context mContext, String searchTerm, int page
            , Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        String token= "";

        if (UserUtility.getUser(mContext) != null){
            token= UserUtility.getUser(mContext).getToken();
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", page+"");
        params.put("per_page", 10 + "");
        params.put("token", token);
        try {
            // This endpoint takes the search text as q, where the other searches use title or
            // search.
            params.put("q", URLEncoder.encode(searchTerm, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        SoshiokVolley.getArray(getUrl("deliveries/get_search"), params, listener, errorListener);
    }



    /*
     * Get reservations
     */
    public  void getAllReservations(Context mContext, String type, int page,
                                      Response.Listener<JSONArray> listener,
                                      Response.ErrorListener errorListener) {
        String token = "";

        if (UserUtility.getUser(mContext) != null) {
            token = UserUtility.getUser(mContext).getToken();
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", page+"");
        params.put("per_page", 10 + "");
        params.put("token", token);
        // Same filter rule as getAllDeliveries, applied to reservations.
        if (type.equals("popular") || type.equals("featured")){
            params.put("filter", type);
        }

        SoshiokVolley.getArray(getUrl("reservations"), params, listener, errorListener);
        Log.v("reservation api", getUrl("reservations"));
    }


    /*
     * Get reservations with new api
     */
    public  void getAllReservationsNewAPI(Context mContext, String type, int page, int pageAlphabet,
                                    Response.Listener<JSONObject> listener,
                                    Response.ErrorListener errorListener) {
        String token = "";


        if (UserUtility.getUser(mContext) != null) {
            token = UserUtility.getUser(mContext).getToken();
        }

        // The four branches below decide which keys go out; page and token are not added in every
        // branch.
        HashMap<String, String> params = new HashMap<String, String>();
        // pageAlphabet 1..26 maps to 'A'..'Z'
        if (pageAlphabet > 0){
            // Turns the index into a capital letter: pageAlphabet 3 gives 65+3-1 = 67, which is
            // 'C'. The cast does no range check, so the index has to stay within 1..26.
            params.put("alphabet_char", Character.toString(((char)(65+pageAlphabet-1))));
            params.put("page", page + "");
            params.put("per_page", 10 + "");
            params.put("token", token);
        }else{
            // #
            if (page == 1){
                // With pageAlphabet 0 or below, page 1 sends only the token. Any other page asks
                // for the "#" bucket, with page forced to 1.
                params.put("token", token);
            }else{
                // Already percent-encoded because generateFullUrl does not escape values. A raw
                // "#" would start a url fragment and cut off the rest of the query.
                params.put("alphabet_char", "%23");
                params.put("page", 1 + "");
                // per_page is sent as "0", and the caller's page number is not forwarded in this
                // branch.
                params.put("per_page", "0");
                params.put("token", token);
            }
        }

        // Goes to the sf base regardless of this instance's url, through getJSONObjectNewAPI.
        SoshiokVolley.getJSONObjectNewAPI(getUrlBySoshiokServer("reservation"), params, listener, errorListener);

        Log.v("reservation api", getUrlBySoshiokServer("reservation"));
    }


    /*
     * Get reservations by id
     */
    public  void getReservationById(Context mContext, String id, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String token = "";

        if (UserUtility.getUser(mContext) != null) {
            token = UserUtility.getUser(mContext).getToken();
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", token);

        SoshiokVolley.get(getUrl("reservations/" + id), params, listener, errorListener);
    }



    /*
     * Search reservations
     */
    public  void searchReservations(Context mContext, String searchTerm, int page
            , Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        if (UserUtility.getUser(mContext) != null){
            UserUtility.getUser(mContext).getToken();
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", page+"");
        params.put("per_page", 10 + "");

        try {
            // The search text goes out under the key search, encoded because generateFullUrl does
            // not escape it.
            params.put("search", URLEncoder.encode(searchTerm, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        // Drops the trailing "&" that generateFullUrl always leaves. The map always holds page and
        // per_page here, so the cut never reaches the base url.
        String tmpURL = generateFullUrl(getUrl("reservation"), params);
        String URL = tmpURL.substring(0, tmpURL.length()-1);

        Log.v("reservations", "search reservations full url is" + URL);

        // Volley's url-and-body constructor chooses GET when the body is null. No retry policy is
        // set here, so Volley's default policy applies instead of the 20 s one.
        JsonObjectRequest req = new JsonObjectRequest(URL,null,listener,errorListener);
        // Reads the static field directly rather than calling getRequestQueue, so without init
        // this throws NullPointerException.
        mRequestQueue.add(req);
    }

    /*
     * Get all restaurants
     */

    public  void getAllRestaurants( int page
            , Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", page+"");
        params.put("per_page", 10 + "");

        // Paged restaurant list; the cuisine and dish variants share this path and add one filter
        // key.
        SoshiokVolley.get(getUrl("restaurant"), params, listener, errorListener);
    }



    /*
     * Get all cuisines
     */
    public  void getCuisines(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();
        // With an empty map, the request goes to the bare cuisines url.
        SoshiokVolley.get(getUrl("cuisines"), params, listener, errorListener);
    }

    /*
     * Get all restaurants by cuisine id
     */

    public  void getRestaurantsByCuisineId(String cuisineId, int page
            , Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", page+"");
        params.put("per_page", 10 + "");
        // cuisine_id narrows the same restaurant path that getAllRestaurants uses.
        params.put("cuisine_id", cuisineId);

        SoshiokVolley.get(getUrl("restaurant"), params, listener, errorListener);
    }


    /*
    * Get all dishes
    */
    public  void getDishes(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();
        SoshiokVolley.get(getUrl("dishes"), params, listener, errorListener);
    }

    /*
     * Get all restaurants by dish id
     */

    public  void getRestaurantsByDishId(String dishId, int page
            , Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", page+"");
        params.put("per_page", 10 + "");
        params.put("dish_id", dishId);

        SoshiokVolley.get(getUrl("restaurant"), params, listener, errorListener);
    }

    /*
     * Get all restaurants nearby
     */

    public  void getRestaurantsNearBy(String latitude, String longitude, int page
            , Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", page+"");
        params.put("per_page", 10 + "");
        params.put("latitude", latitude);
        params.put("longitude", longitude);

        SoshiokVolley.get(getUrl("restaurant/nearby"), params, listener, errorListener);
    }

    /*
     * Count for number of news found
     */
    public  void countSearchNewsResults(Context mContext, String searchTerm, int page
            , Response.Listener<String> listener, Response.ErrorListener errorListener) {


        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", page+"");
        params.put("per_page", 100 + ""); // Start do search through 100 articles
        try {
            params.put("title", URLEncoder.encode(searchTerm, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String tmpURL = generateFullUrl(getUrl("news"), params);
        // Example: term "pho" on page 1 builds a url ending in "&", and this cut gives
        // ".../news?page=1&per_page=100&title=pho", with the pairs in whatever order HashMap
        // yields.
        String URL = tmpURL.substring(0, tmpURL.length()-1);
        Log.e(TAG, "after trim the url,: " + URL);
        // StringRequest passes the raw body text to listener; nothing here counts or parses it.
        StringRequest req = new StringRequest(Request.Method.GET, URL,listener,errorListener);

        req.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                2,
                1f)
        );

        // Uses the field directly, so init must have run.
        mRequestQueue.add(req);
    }


    /*
    * Count for number of reviews found
    */
    public  void countSearchReviewsResults(Context mContext, String searchTerm, int page
            , Response.Listener<String> listener, Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", page+"");
        params.put("per_page", 100 + ""); // Start do search through 100 articles
        try {
            params.put("title", URLEncoder.encode(searchTerm, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String tmpURL = generateFullUrl(getUrl("reviews"), params);
        String URL = tmpURL.substring(0, tmpURL.length()-1);
        Log.e(TAG, "after trim the url,: " + URL);
        StringRequest req = new StringRequest(Request.Method.GET, URL,listener,errorListener);

        req.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                2,
                1f)
        );

        mRequestQueue.add(req);
    }


    /*
    * Count for number of recipes found
    */
    public  void countSearchRecipesResults(Context mContext, String searchTerm, int page
            , Response.Listener<String> listener, Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();
        try{
            params.put("search", URLEncoder.encode(searchTerm, "UTF-8"));
            params.put("page", page + "");
            params.put("per_page", 100 + "");
            params.put("type_name", "recipe");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The article path with type_name=recipe runs the same search as searchRecipes, here with
        // 100 per page and a raw string result.
        String tmpURL = generateFullUrl(getUrl("article"), params);

        String URL = tmpURL.substring(0, tmpURL.length()-1);

        StringRequest req = new StringRequest(Request.Method.GET, URL,listener,errorListener);

        req.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                2,
                1f)
        );

        mRequestQueue.add(req);
    }
    /*
* Count for number of restaurants found
*/
    public void countSearchRestaurantsResults(Context mContext, String searchTerm, int page, Response.Listener<String> listener, Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", page+"");
        params.put("per_page", 100 + ""); // search through 100 articles
        try {
            params.put("search", URLEncoder.encode(searchTerm, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // type_name limits the article search to restaurants.
        params.put("type_name", "restaurant");

        String tmpURL = generateFullUrl(getUrl("article"), params);
        String URL = tmpURL.substring(0, tmpURL.length()-1);
        Log.e(TAG, "after trim the url,: " + URL);
        StringRequest req = new StringRequest(Request.Method.GET, URL,listener,errorListener);

        req.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                2,
                1f)
        );

        mRequestQueue.add(req);
    }



    /*
     * Search restaurants (article type restaurant)
     */
    public  void searchRestaurants(Context mContext, String searchTerm, int page
            , Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String token= "";

        if (UserUtility.getUser(mContext) != null){
            token= UserUtility.getUser(mContext).getToken();
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", page+"");
        // Page size is 20 here, not 10.
        params.put("per_page", 20 + "");
        params.put("token", token);
        try {
            params.put("search", URLEncoder.encode(searchTerm, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.put("type_name", "restaurant");

        // Same article search as the recipe variant, with type_name=restaurant and a parsed JSON
        // object result.
        SoshiokVolley.get(getUrl("article"), params, listener, errorListener);
    }

    /*
     * Get restaurant by array ids
     */

    public  void getRestaurantById(String ids,
                                 Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();
        // Despite the plural name, the whole ids string is sent as one restaurant_id value.
        params.put("restaurant_id", ids);
        SoshiokVolley.get(getUrl("restaurant"), params, listener, errorListener);
    }


    /*
     * Get all categories of recipes
     */

    public  void getRecipeCuisine( Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();

        // Calls the static getArray without the class prefix; the behaviour is the same.
        getArray(getUrl("recipes/groups"), params, listener, errorListener);
    }


    /*
    * Get all columns of recipes
    */

    public  void getRecipesColumn( Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();

        getArray(getUrl("recipes/columns"), params, listener, errorListener);
    }

    /*
     * Get all publication of recipes
     */

    public  void getRecipesPublication( Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();

        getArray(getUrl("recipes/publications"), params, listener, errorListener);
    }



    /*
     * Get all recipes
     */

    public  void getAllRecipes(int page,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", page+"");
        params.put("per_page", 10 + "");

        SoshiokVolley.get(getUrl("recipes"), params, listener, errorListener);

    }



    /*
     * Get recipes by cuisine id
     */
    public  void getRecipeByCuisineId(MRecipeGroup mRecipeGroup, int page
            , Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", page + "");
        params.put("per_page", 10 + "");

        // The group type is matched ignoring case. "cuisine", "columns" and "publication" choose
        // the id key; any other type sends only paging, with no filter. A null getType throws
        // NullPointerException here.
        if (mRecipeGroup.getType().equalsIgnoreCase("cuisine")){
            params.put("group_id", mRecipeGroup.getId());
        }else if (mRecipeGroup.getType().equalsIgnoreCase("columns")){
            params.put("column_id", mRecipeGroup.getId());
        }else if (mRecipeGroup.getType().equalsIgnoreCase("publication")){
            params.put("publication_id", mRecipeGroup.getId());
        }

        SoshiokVolley.get(getUrl("recipes"), params, listener, errorListener);

    }


    /*
         * Search recipes
         */
    public  void searchRecipes(Context mContext, String searchTerm, int page
            , Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String token= "";

        if (UserUtility.getUser(mContext) != null){
            token= UserUtility.getUser(mContext).getToken();
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", page+"");
        params.put("per_page", 10 + "");
        params.put("token", token);
        try {
            params.put("search", URLEncoder.encode(searchTerm, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // type_name=recipe limits the shared article search to recipes.
        params.put("type_name", "recipe");

        SoshiokVolley.get(getUrl("article"), params, listener, errorListener);
    }

    /*
         * Get recipe by its id
         */
    public  void getRecipeById(String recipeId,
                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();
        // Same recipes path as the list, narrowed to one recipe_id.
        params.put("recipe_id", recipeId);

        SoshiokVolley.get(getUrl("recipes"), params, listener, errorListener);

    }



    /*
         * Write a note for a recipe
         */
    public  void writeRecipeNote(Context mContext, String recipeId, String recipeName, String content, String imageUrl,
                                 Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        JSONObject params = new JSONObject();
        try {
            // The token is added only when a user exists, so a guest request goes out without it
            // instead of throwing.
            if (UserUtility.getUser(mContext) != null){
                params.put("token", UserUtility.getUser(mContext).getToken());
            }
            // imageUrl is stored as given; org.json's put removes the key when the value is null.
            params.put("featured_image", imageUrl);
            params.put("recipe_id", recipeId);
            params.put("recipe_name", recipeName);
            params.put("content", content);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        SoshiokVolley.post(getUrl("personal_notes"), params, listener, errorListener);
    }



    /*
         * Get a note from the user
         */
    public  void getRecipeNote(Context mContext, String recipeId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();
        if (UserUtility.getUser(mContext) != null){
            params.put("token", UserUtility.getUser(mContext).getToken());
        }

        params.put("recipe_id", recipeId);

        SoshiokVolley.get(getUrl("personal_notes/get_pnotes"), params, listener, errorListener);
    }


    /*
         * Get All recipe notes from the user
         */
    public  void getAllRecipeNoteByToken(Context mContext, int page, int per_page,
                                         Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();
        // For guests nothing is added, not even paging, so the request hits the bare url. page and
        // per_page go out only together with a token.
        if (UserUtility.getUser(mContext) != null){
            params.put("token", UserUtility.getUser(mContext).getToken());
            params.put("page", page + "");
            params.put("per_page", per_page + "");
        }

        // Same path as getRecipeNote, but the response is expected as an array of notes.
        SoshiokVolley.getArray(getUrl("personal_notes/get_pnotes"), params, listener, errorListener);
    }


    /*
         * Get All readers choices
         */
    public  void getAllReadersChoice(int page,
                                         Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", page + "");
        params.put("per_page", 10 + "");

        // Plain paged list of reader choices, 10 per page, with no token.
        SoshiokVolley.getArray(getUrl("reader_choices"), params, listener, errorListener);
    }

    /*
     * Get All readers choices by user email
     */
    public  void getAllReadersChoiceByUserEmail(int page, String userEmail,
                                     Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", page + "");
        params.put("per_page", 10 + "");
        // Same reader_choices path as getAllReadersChoice, narrowed by user_email.
        params.put("user_email", userEmail);

        SoshiokVolley.getArray(getUrl("reader_choices"), params, listener, errorListener);
    }


    public  void getAllReadersChoiceByOwner(Context mContext, int page,
                                                    Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        String token = "";

        if (UserUtility.getUser(mContext) != null) {
            token = UserUtility.getUser(mContext).getToken();
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", page + "");
        params.put("per_page", 10 + "");
        // Adds type=owner and the user's token to the same reader_choices path.
        params.put("type", "owner");
        params.put("token", token);

        SoshiokVolley.getArray(getUrl("reader_choices"), params, listener, errorListener);
    }

    /*
    * Create a readers choice
    */
    public  void createReadersChoice(Context context, String headline, String restaurant_name, int template_no, String review_content,
                                        double locationX, double locationY, float rating, File file, String token,
                                        String address,
                                         AjaxCallback<JSONObject> callback) {

        // An Object map lets strings, the boxed int, double and float values, and the File share
        // one form. Keys use the bracketed reader_choice[...] form.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("reader_choice[headline]", headline);
        params.put("reader_choice[restaurant_name]", restaurant_name);
        params.put("reader_choice[template_no]", template_no);
        params.put("reader_choice[review_content]", review_content);
        params.put("reader_choice[locationX]", locationX);
        params.put("reader_choice[locationY]", locationY);
        params.put("reader_choice[image]", file);
        params.put("reader_choice[rating]", rating);
        params.put("reader_choice[address]", address);
        // The token comes from the argument, not from UserUtility.
        params.put("token", token);

        AQuery aq = new AQuery(context);

        // AQuery posts the form to reader_choices and reports the JSON result through callback.
        // This skips the Volley queue and its retry policy.
        aq.ajax(getUrl("reader_choices"), params, JSONObject.class, callback);

    }

    /*
    * Get a readers choice by its ID
    */
    public void getReadersChoiceById(Context mContext,String id, Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener) {

        String token = "";

        if (UserUtility.getUser(mContext) != null) {
            token = UserUtility.getUser(mContext).getToken();
        }


        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", token);

        // id is joined into the path unescaped.
        SoshiokVolley.get(getUrl("reader_choices/" + id), params, listener, errorListener);
    }



    /*
          * Get all review and photos
          */
    public  void getAllReviewsAndPhotos(Context mContext, int page,
                                            Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", page +"");
        params.put("per_page",10+"");
        // Like getMostViewedArticle, this leaves the token key out when isLogin is false.
        if (UserUtility.isLogin(mContext)) {
            params.put("token", UserUtility.getUser(mContext).getToken());
        }

        SoshiokVolley.getArray(getUrl("review_and_photos"), params, listener, errorListener);
    }


    /*
         * Get all review and photos by user auth token
         */
    public  void getAllReviewsAndPhotosByToken(String token, int page, int perPage,
                                        Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", page +"");
        params.put("per_page",perPage+"");
        // Token and page size come straight from the arguments; nothing is read from UserUtility.
        params.put("token",token);

        SoshiokVolley.getArray(getUrl("users/review_and_photos"), params, listener, errorListener);
    }


    /*
     * Get review and photo by id
     */
    public  void getReviewAndPhotoById(Context mContext, String articleId,
                                        Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        String token = "";

        if (UserUtility.getUser(mContext) != null) {
            token = UserUtility.getUser(mContext).getToken();
        }

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("token", token);

        // articleId is joined into the path unescaped, and guests send an empty token.
        SoshiokVolley.get(getUrl("review_and_photos/" + articleId), params, listener, errorListener);
    }

    /*
          * Create review and photo
          */
    public  void createUserReviewsAndPhotos(Context mContext, String title, String review_content,
                                     double locationX, double locationY, String address, File file, AjaxCallback<JSONObject> callback) {

        // Same form shape as createReadersChoice, under review_and_photo[...] keys.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("review_and_photo[title]", title);
        params.put("review_and_photo[review_content]", review_content);
        params.put("review_and_photo[locationX]", locationX);
        params.put("review_and_photo[locationY]", locationY);
        params.put("review_and_photo[image]", file);
        params.put("review_and_photo[address]", address);
        // getUser is not null-checked, so a guest call throws NullPointerException before AQuery
        // is created.
        params.put("token", UserUtility.getUser(mContext).getToken());

        AQuery aq = new AQuery(mContext);

        aq.ajax(getUrl("review_and_photos"), params, JSONObject.class, callback);

    }


    /*
     * Delete user's review and photo
     */
    public  void deleteUserReviewsAndPhotos(Context mContext, String articleId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String token = "";

        if (UserUtility.getUser(mContext) != null) {
            token = UserUtility.getUser(mContext).getToken();
        }

        JSONObject params = new JSONObject();
        try {
            // A guest call still posts, with an empty token.
            params.put("token", token);
            params.put("id", articleId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Deletion is a POST to the delete path, with the id in the JSON body.
        SoshiokVolley.post(getUrl("review_and_photos/delete"), params, listener, errorListener);
    }


    /*
       * Search user's reviews
       */
    public  void searchUsersReviewsAndPhotos(Context mContext, String searchTerm, int page
            , Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        String token= "";

        if (UserUtility.getUser(mContext) != null){
            token= UserUtility.getUser(mContext).getToken();
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", page+"");
        params.put("per_page", 10 + "");
        params.put("token", token);
        try {
            // Takes the search text as q, like searchDeliveries.
            params.put("q", URLEncoder.encode(searchTerm, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        SoshiokVolley.getArray(getUrl("review_and_photos/get_search"), params, listener, errorListener);
    }

    /*
     * Get all cheat sheets
     */
    public  void getAllCheatSheets(Context mContext,
                                   int page, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String token= "";

        if (UserUtility.getUser(mContext) != null){
            token= UserUtility.getUser(mContext).getToken();
        }

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("token", token);
        params.put("page",page+"");
        // Cheat sheets are fetched 100 per page.
        params.put("per_page",100+"");

        SoshiokVolley.get(getUrl("cheatsheet"), params, listener, errorListener);
    }


    /*
    * Search cheat sheets
    */
    public void searchCheatSheets(String searchTerm, int page,
                              Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();

        try {
            // Encoded for the same reason as in searchNews.
            params.put("search", URLEncoder.encode(searchTerm, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.put("page", page+"");
        params.put("per_page", 100+"");

        SoshiokVolley.get(getUrl("cheatsheet/search"), params, listener, errorListener);
    }


    /*
    * Get recent activities
     */
    public void getRecentActivites(Response.Listener<JSONArray> listener,
                                  Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();

        SoshiokVolley.getArray(getUrl("recent_activities"), params, listener, errorListener);
    }

    /*
        * Get bookmarks
         */
    public void getBookmarksByToken(String token, int page,
                                    int perPage, Response.Listener<JSONArray> listener,
                                   Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("token", token);
        params.put("page", page+"");
        params.put("per_page", perPage+"");

        SoshiokVolley.getArray(getUrl("bookmarks"), params, listener, errorListener);
    }


    /*
        * Search global search
         */
    public void getGlobalSearch(String query, int page,
                                    int perPage, Response.Listener<JSONObject> listener,
                                    Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();

        try {
            params.put("search", URLEncoder.encode(query, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.put("page", page+"");
        params.put("per_page", perPage+"");

        // getUrlGlobalSearch returns a fixed address, so this call ignores the instance base.
        SoshiokVolley.get(getUrlGlobalSearch(), params, listener, errorListener);
    }


    /**
     * Fixed plain-http address, built from none of the base url fields.
     */
    private String getUrlGlobalSearch(){
        return "http://api.food-portal.example/article";

    }

    /*
       * Create account
       */
    public  void createAccount(Context context, String email, String password, String password_confirmation,
                                String first_name, String last_name, byte[] data, AjaxCallback<JSONObject> callback ) {

        // Registration form fields use the bracketed user[...] keys.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("user[email]", email);
        params.put("user[password]", password);
        params.put("user[password_confirmation]", password_confirmation);
        params.put("user[first_name]", first_name);
        params.put("user[last_name]", last_name);
        // The avatar bytes go into the form as a byte array value.
        params.put("user[avatar]", data);

        AQuery aq = new AQuery(context);

        aq.ajax(getUrl("users/register"), params, JSONObject.class, callback);

    }


    /*
       * Edit account (password is only sent when one of the fields is filled)
       */
    public  void editAccount(Context context, String email, String password, String password_confirmation,
                      String first_name, String last_name, byte[] data, AjaxCallback<JSONObject> callback ) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("user[email]", email);
        // Both password fields go out when either one is non-empty; when both are empty, neither
        // is sent. A null password throws NullPointerException here.
        if (password.equals("") && password_confirmation.equals("")){
            // Do nothing
        }else{
            params.put("user[password]", password);
            params.put("user[password_confirmation]", password_confirmation);
        }

        params.put("user[first_name]", first_name);
        params.put("user[last_name]", last_name);
        params.put("user[avatar]", data);
        // Needs a logged-in user, because getUser is not null-checked.
        params.put("token", UserUtility.getUser(context).getToken());


        AQuery aq = new AQuery(context);

        aq.ajax(getUrl("users/update_profile"), params, JSONObject.class, callback);

    }




    /*
     * Track users login
     */
    public void sendTrackUserLogin(String token, String sessionKey, Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("token", token);
        // token and sessionKey go out unescaped in the query of a GET.
        params.put("sessionKey", sessionKey);

        SoshiokVolley.get(getUrl("users/login_straight_multidays"), params, listener, errorListener);
    }


    /*
             * Signin (default) account
             */
    public  void signinObject(String email, String password, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Email and password go in the JSON POST body, not in the url.
        JSONObject params = new JSONObject();
        try {
            params.put("email", email);
            params.put("password", password);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        SoshiokVolley.post(getUrl("users/sign_in"), params, listener, errorListener);
    }



    /*
     * Forgot password
     */
    public  void forgotPassword(Context mContext, String email, ProgressDialog pd,
                         AjaxCallback<JSONObject> callback ) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("email", email);


        AQuery aq = new AQuery(mContext);

        // progress(pd) makes AQuery show the dialog during the call and dismiss it afterwards. The
        // email is posted as a form field.
        aq.progress(pd).ajax(getUrl("users/forgot_password"), params, JSONObject.class, callback);

    }


    /*
     * Signin (FaceBook) account
     */
    public  void signinFaceBookObject( Context context, String fbID, String accessToken,   AjaxCallback<JSONObject> callback ) {
        Map<String, Object> params = new HashMap<String, Object>();
        // Facebook id and access token go as auth[...] form fields.
        params.put("auth[fb_id]", fbID);
        params.put("auth[access_token]", accessToken);

        AQuery aq = new AQuery(context);

        aq.ajax(getUrl("users/login_facebook"), params, JSONObject.class, callback);

    }


    /*
    * Get win prize
     */
    public  void getWinPrize(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        HashMap<String, String> params = new HashMap<String, String>();
        // The path keeps its trailing slash, giving ".../win_prize/".
        SoshiokVolley.get(getUrl("win_prize/"), params, listener, errorListener);
    }


    /**
     * Search Facebook places around the given location
     */
    public void searchPlaceFacebook(String textSearch, double latitude,
            double longitude, String accessToken, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();
        // q is added only for non-empty text, so empty or null text searches by location alone.
        // The one-argument encoder uses the platform default charset.
        if (!TextUtils.isEmpty(textSearch)) {
            params.put("q", URLEncoder.encode(textSearch));
        }
        params.put("type", "place");
        // center is "lat,lng" built from the doubles' default string form: 1.3 and 103.8 give
        // "1.3,103.8".
        params.put("center", latitude + "," + longitude);
        // Search radius is sent as the fixed string "1000".
        params.put("distance", "1000");
        params.put("access_token", accessToken);

        SoshiokVolley.get(fbGraphUrl, params, listener, errorListener);

    }


    /**
     * Search Foursquare venues around the given location
     */
    public void searchPlaceFoursquare(String textSearch, double latitude,
            double longitude, String today, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();

        // textSearch has no empty check here, so null throws NullPointerException.
        params.put("query", URLEncoder.encode(textSearch));
        params.put("ll", latitude + "," + longitude);
        params.put("llAcc", "1000");
        // v is the today argument, sent as given.
        params.put("v", today);
        params.put("client_id", "YOUR_FOURSQUARE_CLIENT_ID");
        params.put("client_secret", "YOUR_FOURSQUARE_CLIENT_SECRET");

        SoshiokVolley.get(foursquareGraphUrl, params, listener, errorListener);

    }


    /**
     * Get reader choice contributions count by user id
     * @param userId: the user's id to count contributions
     * @param listener: response listener
     * @param errorListener: error response
     */
    public void getReaderChoiceContributionsCountById(String userId, Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();

        // Same presenter/profile path as the email variant; only the key differs, user_id here and
        // email there.
        params.put("user_id", userId);

        SoshiokVolley.get(getUrl("presenter/profile"), params, listener, errorListener);

    }


    /**
     * Get reader choice contributions count by user email
     * @param userEmail: the user's email to count contributions
     * @param listener: response listener
     * @param errorListener: error response
     */
    public void getReaderChoiceContributionsCountByEmail(String userEmail, Response.Listener<JSONObject> listener,
                                                      Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("email", userEmail);

        SoshiokVolley.get(getUrl("presenter/profile"), params, listener, errorListener);

    }

    /**
     * Get critics reviews related to a restaurant
     * @param restaurantId: the restaurant's id to get critics review
     * @param listener: response listener
     * @param errorListener: error response
     */
    public void getAllCriticsReviews(String restaurantId, Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("restaurant_id", restaurantId);

        SoshiokVolley.get(getUrl("restaurant/relatedreviews"), params, listener, errorListener);

    }

    /**
     * Get review detail by review id
     * @param reviewId: the review's id to get its detail
     * @param listener: response listener
     * @param errorListener: error response
     */
    public void getDetailReviewById(String reviewId, Response.Listener<JSONObject> listener,
                                            Response.ErrorListener errorListener) {

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("review_id", reviewId);
        // type=review is sent together with review_id on the shared reviews path.
        params.put("type", "review");

        SoshiokVolley.get(getUrl("reviews"), params, listener, errorListener);

    }



    /**
     * The filter accepts every request, and the queue is static, so this cancels all pending
     * Volley requests from every client. Volley does not call the listeners of cancelled requests,
     * and AQuery calls are not affected.
     */
    public void cancelAllRequests(Context context) {
        mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    /**
     * Shared by every instance and by the static helpers; it stays null until init runs.
     */
    private static RequestQueue mRequestQueue;
}
