// Stands in for the account part of the app's social server (users/register, users/sign_in,
// users/login_facebook, users/update_profile, users/forgot_password, users/login_straight_multidays,
// win_prize) and for the upload store that serves back the pictures the app posts.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static backend.BackendServer.on;
import static backend.Store.str;

public class Accounts {
    private static final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private static final Map<String, Set<String>> loginDays = new HashMap<String, Set<String>>();
    private static final List<JsonObject> outbox = new ArrayList<JsonObject>();

    static void register() {
        String app = AppApi.APP;
        on("POST", app, "/users/register", Accounts::create);
        on("POST", app, "/users/sign_in", Accounts::signIn);
        on("POST", app, "/users/login_facebook", Accounts::facebook);
        on("POST", app, "/users/update_profile", Accounts::update);
        on("POST", app, "/users/forgot_password", Accounts::forgot);
        on("GET", app, "/users/login_straight_multidays", Accounts::loginDays);
        on("GET", app, "/win_prize", Accounts::winners);
        on("GET", GAMEMAKI_HOST, "/user", Accounts::gameUser);
    }

    static final String GAMEMAKI_HOST = "api.gamemaki.example";

    static Store store() {
        return Store.get();
    }

    /** What others may see of a user (liker lists, profiles). */
    static JsonObject publicUser(JsonObject u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", str(u, "id"));
        o.addProperty("name", Store.displayName(u));
        o.addProperty("email", str(u, "email"));
        o.addProperty("avatar", str(u, "avatar"));
        return o;
    }

    /** The signed-in user as the app stores it: public fields + names + token + status. */
    static JsonObject session(JsonObject u) {
        JsonObject o = publicUser(u);
        o.addProperty("first_name", str(u, "first_name"));
        o.addProperty("last_name", str(u, "last_name"));
        o.addProperty("token", store().tokenOf(u));
        o.addProperty("status", "success");
        return o;
    }

    /** Keeps uploaded bytes and returns the URL they are served at ("" when nothing was sent). */
    static String upload(byte[] data, String name) {
        if (data == null || data.length == 0) {
            return "";
        }
        String path = "/uploads/" + name + "-" + store().newId() + ".png";
        synchronized (uploads) {
            uploads.put(path, data);
        }
        return "http://" + BackendServer.SOCIAL_HOST + path;
    }

    static byte[] uploaded(String path) {
        synchronized (uploads) {
            return uploads.get(path);
        }
    }

    static HttpResponse create(HttpRequest r) {
        String email = r.param("user[email]", "").trim();
        String pass = r.param("user[password]", "");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return HttpResponse.status("failed", "error", "Please enter a valid email address");
        }
        if (store().userByEmail(email) != null) {
            return HttpResponse.status("failed", "error", "Email has already been taken");
        }
        if (pass.length() < 6) {
            return HttpResponse.status("failed", "error", "Password is too short (minimum is 6 characters)");
        }
        if (!pass.equals(r.param("user[password_confirmation]", ""))) {
            return HttpResponse.status("failed", "error", "Password confirmation doesn't match Password");
        }
        JsonObject u = new JsonObject();
        String id = store().newId();
        u.addProperty("id", id);
        u.addProperty("email", email);
        u.addProperty("password", pass);
        u.addProperty("first_name", r.param("user[first_name]", "").trim());
        u.addProperty("last_name", r.param("user[last_name]", "").trim());
        u.addProperty("avatar", upload(r.files.get("user[avatar]"), "avatar-" + id));
        store().list("users").add(u);
        return HttpResponse.json(session(u));
    }

    static HttpResponse signIn(HttpRequest r) {
        JsonObject u = store().userByEmail(r.param("email"));
        if (u == null || !str(u, "password").equals(r.param("password"))) {
            return HttpResponse.error(401, "Invalid email or password");
        }
        return HttpResponse.json(session(u));
    }

    /** Signs in the account linked to the Facebook id, creating it on first use. */
    static HttpResponse facebook(HttpRequest r) {
        String fbId = r.param("auth[fb_id]", "").trim();
        if (fbId.isEmpty() || r.param("auth[access_token]", "").isEmpty()) {
            return HttpResponse.status("failed", "error", "Facebook sign-in failed");
        }
        JsonObject u = store().find("users", "fb_id", fbId);
        if (u == null) {
            u = new JsonObject();
            u.addProperty("id", store().newId());
            u.addProperty("fb_id", fbId);
            u.addProperty("email", "");
            u.addProperty("first_name", "Facebook");
            u.addProperty("last_name", "user " + fbId);
            u.addProperty("avatar", "");
            store().list("users").add(u);
        }
        return HttpResponse.json(session(u));
    }

    static HttpResponse update(HttpRequest r) {
        JsonObject u = store().userByToken(r.param("token"));
        if (u == null) {
            return HttpResponse.status("failed", "error", "Please log in again");
        }
        String email = r.param("user[email]", str(u, "email")).trim();
        JsonObject other = store().userByEmail(email);
        if (other != null && other != u) {
            return HttpResponse.status("failed", "error", "Email has already been taken");
        }
        if (r.param("user[password]") != null) {
            String pass = r.param("user[password]");
            if (pass.length() < 6) {
                return HttpResponse.status("failed", "error", "Password is too short (minimum is 6 characters)");
            }
            if (!pass.equals(r.param("user[password_confirmation]"))) {
                return HttpResponse.status("failed", "error", "Password confirmation doesn't match Password");
            }
            u.addProperty("password", pass);
        }
        u.addProperty("email", email);
        u.addProperty("first_name", r.param("user[first_name]", str(u, "first_name")).trim());
        u.addProperty("last_name", r.param("user[last_name]", str(u, "last_name")).trim());
        String avatar = upload(r.files.get("user[avatar]"), "avatar-" + str(u, "id"));
        if (!avatar.isEmpty()) {
            u.addProperty("avatar", avatar);
        }
        return HttpResponse.json(session(u));
    }

    /** Records a reset mail for a known address. */
    static HttpResponse forgot(HttpRequest r) {
        JsonObject u = store().userByEmail(r.param("email"));
        if (u == null) {
            return HttpResponse.status("failed", "error", "Email not found");
        }
        JsonObject mail = new JsonObject();
        mail.addProperty("to", str(u, "email"));
        mail.addProperty("subject", "Reset your password");
        mail.addProperty("sent_at", Store.now());
        // Unlike a real password reset, which would email the address, this only adds the mail to
        // an in-memory outbox and delivers nothing, although the reply below says instructions
        // were sent.
        outbox.add(mail);
        return HttpResponse.status("success", "message", "Instructions to reset your password were sent to " + str(u, "email"));
    }

    /** The signed-in user as the game service knows them: their points, and those not yet redeemed. */
    static HttpResponse gameUser(HttpRequest r) {
        JsonObject u = store().userByToken(r.param("token"));
        if (u == null) {
            return HttpResponse.error(401, "Please log in again");
        }
        return HttpResponse.json(GameApi.player(u));
    }

    /** Counts the days in a row, up to today, on which the user has signed in. */
    static HttpResponse loginDays(HttpRequest r) {
        JsonObject u = store().userByToken(r.param("token"));
        if (u == null) {
            return HttpResponse.error(401, "Please log in again");
        }
        Set<String> days = loginDays.get(str(u, "id"));
        if (days == null) {
            days = new LinkedHashSet<String>();
            loginDays.put(str(u, "id"), days);
        }
        java.util.Calendar c = java.util.Calendar.getInstance();
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
        days.add(f.format(c.getTime()));
        int streak = 0;
        while (days.contains(f.format(c.getTime()))) {
            streak++;
            c.add(java.util.Calendar.DAY_OF_MONTH, -1);
        }
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        o.addProperty("session_key", r.param("sessionKey", ""));
        o.addProperty("days", streak);
        return HttpResponse.json(o);
    }

    /**
     * The leaderboard (all-time points: 10 per comment and reader's choice, 1 per like and rating)
     * and the winners of the last monthly event: the top 3 by points dated before this month.
     */
    static HttpResponse winners(HttpRequest r) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.DAY_OF_MONTH, 1);
        String monthStart = new java.text.SimpleDateFormat("yyyy-MM-01 00:00:00", java.util.Locale.US).format(c.getTime());
        c.add(java.util.Calendar.MONTH, -1);
        String event = new java.text.SimpleDateFormat("MMMM yyyy", java.util.Locale.US).format(c.getTime());
        Map<String, Integer> before = new HashMap<String, Integer>();
        for (Store.Social s : store().allSocial().values()) {
            for (JsonObject cm : s.comments) {
                if (str(cm, "created_at").compareTo(monthStart) < 0) {
                    GameApi.add(before, str(cm, "user_id"), 10);
                }
            }
        }
        for (JsonObject rc : store().list("reader_choices")) {
            if (str(rc, "created_at").compareTo(monthStart) < 0) {
                GameApi.add(before, str(rc, "user_id"), 10);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("event_time", event);
        o.add("winners", ranked(before, 3));
        o.add("leaderboard", ranked(GameApi.earned(), 50));
        return HttpResponse.json(o);
    }

    /** The users with the most points, most first, as GameMaki users (camelCase keys). */
    private static JsonArray ranked(final Map<String, Integer> points, int limit) {
        List<String> ids = new ArrayList<String>(points.keySet());
        Collections.sort(ids, new Comparator<String>() {
            public int compare(String a, String b) {
                return points.get(b) - points.get(a);
            }
        });
        JsonArray list = new JsonArray();
        for (String uid : Store.page(ids, 1, limit)) {
            JsonObject u = store().user(uid);
            if (u != null) {
                JsonObject o = new JsonObject();
                o.addProperty("userId", uid);
                o.addProperty("name", Store.displayName(u));
                o.addProperty("email", str(u, "email"));
                o.addProperty("photoSmall", str(u, "avatar"));
                o.addProperty("photoLarge", str(u, "avatar"));
                o.addProperty("points", String.valueOf(points.get(uid)));
                list.add(o);
            }
        }
        return list;
    }
}
