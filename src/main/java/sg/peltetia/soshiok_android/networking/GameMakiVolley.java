package sg.peltetia.soshiok_android.networking;

import com.android.volley.Response;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the game server (GameMaki): the player's points and badges, the rewards to redeem them
 * for, and the QR challenges. Requests go through SoshiokVolley's queue; the player is the
 * signed-in user, named by the token.
 */
public class GameMakiVolley {
    private static String gmClientUrl = "http://api.gamemaki.example";

    private GameMakiVolley() {

    }

    public static String getUrl(String path) {
        return gmClientUrl + "/" + path;
    }

    private static HashMap<String, String> tokenParams(String token) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        return params;
    }

    private static JSONObject tokenBody(String token, String key, String value) {
        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
            params.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /*
     * Get the game user (MGMUser): points, and points left to redeem
     */
    public static void getUser(String token, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        SoshiokVolley.get(getUrl("user"), tokenParams(token), listener, errorListener);
    }

    /*
     * Get the rewards and the user's points available for them
     */
    public static void getRewards(String token, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        SoshiokVolley.get(getUrl("rewards"), tokenParams(token), listener, errorListener);
    }

    /*
     * Redeem a reward for its price in points
     */
    public static void redeemReward(String token, String rewardId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        SoshiokVolley.post(getUrl("rewards/redeem"), tokenBody(token, "reward_id", rewardId), listener, errorListener);
    }

    /*
     * Get the user's badges (image urls)
     */
    public static void getAchievements(String token, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        SoshiokVolley.get(getUrl("user/achievements"), tokenParams(token), listener, errorListener);
    }

    /*
     * Get the challenges and their claim photos
     */
    public static void getChallenges(String token, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        SoshiokVolley.get(getUrl("challenges"), tokenParams(token), listener, errorListener);
    }

    /*
     * Claim a QR challenge with the code its QR holds; the answer has the points granted
     */
    public static void claimQRChallenge(String token, String code, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        SoshiokVolley.post(getUrl("challenges/claim_qr"), tokenBody(token, "code", code), listener, errorListener);
    }
}
