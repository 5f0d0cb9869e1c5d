// Stands in for the app's game server (http://api.gamemaki.example; its user route is in Accounts):
// the player's badges, the rewards to redeem points for (data/rewards.json, data/badges.json), and
// the QR challenges with their claim photos (data/challenges.json). Points are earned by what users
// do on the social server (as the leaderboard counts them) plus the challenges they claim; redeemed
// rewards are taken off.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static backend.BackendServer.on;
import static backend.Store.str;

public class GameApi {
    static final String HOST = Accounts.GAMEMAKI_HOST;
    /** Claims made through the app: user_id, challenge_id, points, created_at. */
    private static final List<JsonObject> claims = new ArrayList<JsonObject>();
    /** Redemptions: user_id, reward_id, price, created_at. */
    private static final List<JsonObject> redemptions = new ArrayList<JsonObject>();

    static void register() {
        on("GET", HOST, "/user/achievements", GameApi::achievements);
        on("GET", HOST, "/rewards", GameApi::rewards);
        on("POST", HOST, "/rewards/redeem", GameApi::redeem);
        on("GET", HOST, "/challenges", GameApi::challenges);
        on("POST", HOST, "/challenges/claim_qr", GameApi::claimQr);
    }

    static Store store() {
        return Store.get();
    }

    /** Points each user has earned: 10 per comment and reader's choice, 1 per like and rating, plus claims. */
    static Map<String, Integer> earned() {
        Map<String, Integer> all = new HashMap<String, Integer>();
        for (Store.Social s : store().allSocial().values()) {
            for (String uid : s.likers) {
                add(all, uid, 1);
            }
            for (String uid : s.rates.keySet()) {
                add(all, uid, 1);
            }
            for (JsonObject cm : s.comments) {
                add(all, str(cm, "user_id"), 10);
            }
        }
        for (JsonObject rc : store().list("reader_choices")) {
            add(all, str(rc, "user_id"), 10);
        }
        addClaims(all);
        return all;
    }

    static void addClaims(Map<String, Integer> points) {
        for (JsonObject c : claims) {
            add(points, str(c, "user_id"), (int) Store.num(c, "points"));
        }
    }

    static void add(Map<String, Integer> points, String uid, int n) {
        Integer p = points.get(uid);
        points.put(uid, p == null ? n : p + n);
    }

    static int points(String uid) {
        Integer p = earned().get(uid);
        return p == null ? 0 : p;
    }

    static int available(String uid) {
        int left = points(uid);
        for (JsonObject r : redemptions) {
            if (str(r, "user_id").equals(uid)) {
                left -= (int) Store.num(r, "price");
            }
        }
        return left;
    }

    static JsonObject player(JsonObject u) {
        String uid = str(u, "id");
        JsonObject o = new JsonObject();
        o.addProperty("userId", uid);
        o.addProperty("name", Store.displayName(u));
        o.addProperty("email", str(u, "email"));
        o.addProperty("photoSmall", str(u, "avatar"));
        o.addProperty("photoLarge", str(u, "avatar"));
        o.addProperty("points", String.valueOf(points(uid)));
        o.addProperty("pointsAvailableInBundle", String.valueOf(available(uid)));
        return o;
    }

    /** The badges (data/badges.json) whose count of the user's doings reaches the badge's minimum. */
    static HttpResponse achievements(HttpRequest r) {
        JsonObject u = store().userByToken(r.param("token"));
        if (u == null) {
            return HttpResponse.error(401, "Please log in again");
        }
        String uid = str(u, "id");
        Map<String, Integer> counts = new HashMap<String, Integer>();
        for (Store.Social s : store().allSocial().values()) {
            add(counts, "likes", s.likers.contains(uid) ? 1 : 0);
            add(counts, "ratings", s.rates.containsKey(uid) ? 1 : 0);
            for (JsonObject cm : s.comments) {
                add(counts, "comments", str(cm, "user_id").equals(uid) ? 1 : 0);
            }
        }
        add(counts, "readers_choices", Store.filter(store().list("reader_choices"), "user_id", uid).size());
        for (JsonObject c : claims) {
            add(counts, "challenges", str(c, "user_id").equals(uid) ? 1 : 0);
        }
        JsonArray list = new JsonArray();
        for (JsonObject b : store().list("badges")) {
            Integer n = counts.get(str(b, "kind"));
            if (n != null && n >= Store.num(b, "min")) {
                list.add(new JsonPrimitive(str(b, "image")));
            }
        }
        JsonObject o = new JsonObject();
        o.add("achievements", list);
        return HttpResponse.json(o);
    }

    static HttpResponse rewards(HttpRequest r) {
        JsonObject u = store().userByToken(r.param("token"));
        if (u == null) {
            return HttpResponse.error(401, "Please log in again");
        }
        JsonObject o = new JsonObject();
        o.add("rewards", Store.array(store().list("rewards")));
        o.addProperty("pointsAvailableInBundle", String.valueOf(available(str(u, "id"))));
        return HttpResponse.json(o);
    }

    static HttpResponse redeem(HttpRequest r) {
        JsonObject u = store().userByToken(r.param("token"));
        if (u == null) {
            return HttpResponse.status("failed", "error", "Please log in again");
        }
        JsonObject reward = store().find("rewards", "id", r.param("reward_id", ""));
        if (reward == null) {
            return HttpResponse.status("failed", "error", "No such reward");
        }
        String uid = str(u, "id");
        int price = (int) Store.num(reward, "price");
        if (available(uid) < price) {
            return HttpResponse.status("failed", "error", "Not enough points");
        }
        JsonObject red = new JsonObject();
        red.addProperty("user_id", uid);
        red.addProperty("reward_id", str(reward, "id"));
        red.addProperty("price", price);
        red.addProperty("created_at", Store.now());
        redemptions.add(red);
        JsonObject o = player(u);
        o.addProperty("status", "success");
        return HttpResponse.json(o);
    }

    /** The challenges, and the claim photos of photo challenges, newest first, each with its challenge. */
    static HttpResponse challenges(HttpRequest r) {
        JsonArray list = new JsonArray();
        JsonArray photos = new JsonArray();
        for (JsonObject c : store().list("challenges")) {
            JsonObject ch = Store.copy(c);
            ch.remove("code");
            ch.remove("claims");
            list.add(ch);
            if (c.has("claims")) {
                for (JsonElement e : c.getAsJsonArray("claims")) {
                    JsonObject p = Store.copy(e.getAsJsonObject());
                    JsonObject u = store().user(str(p, "user"));
                    p.remove("user");
                    p.addProperty("userName", Store.displayName(u));
                    p.addProperty("userPhotoSmall", str(u, "avatar"));
                    p.addProperty("userPhotoLarge", str(u, "avatar"));
                    p.addProperty("points", (int) Store.num(c, "points"));
                    p.add("challenge", ch);
                    photos.add(p);
                }
            }
        }
        JsonObject o = new JsonObject();
        o.add("challenges", list);
        o.add("photos", photos);
        return HttpResponse.json(o);
    }

    /** Grants a QR challenge's points once per user, for the code its QR holds. */
    static HttpResponse claimQr(HttpRequest r) {
        JsonObject u = store().userByToken(r.param("token"));
        if (u == null) {
            return HttpResponse.status("failed", "error", "Please log in again");
        }
        JsonObject c = store().find("challenges", "code", r.param("code", "").trim());
        if (c == null || !"qr".equals(str(c, "challengeType"))) {
            return HttpResponse.status("failed", "error", "This QR code is not a challenge");
        }
        String uid = str(u, "id");
        for (JsonObject done : claims) {
            if (str(done, "user_id").equals(uid) && str(done, "challenge_id").equals(str(c, "id"))) {
                return HttpResponse.status("failed", "error", "You have already completed this challenge");
            }
        }
        JsonObject claim = new JsonObject();
        claim.addProperty("user_id", uid);
        claim.addProperty("challenge_id", str(c, "id"));
        claim.addProperty("points", (int) Store.num(c, "points"));
        claim.addProperty("created_at", Store.now());
        claims.add(claim);
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        o.addProperty("points", String.valueOf((int) Store.num(c, "points")));
        o.addProperty("pointsAvailableInBundle", String.valueOf(available(uid)));
        return HttpResponse.json(o);
    }
}
