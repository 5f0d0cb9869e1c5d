// Stands in for the databases behind the app's back-end servers: the seed data files
// (stubs/server/data/*.json, or the directory named by -Dbackend.data) loaded into memory, plus
// everything the app sends (accounts, tokens, likes, ratings, comments, bookmarks, views, notes,
// reader's choices, user reviews) kept for the life of the process.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Store {
    private static Store instance;

    /** Items per kind ("news", "reviews", "restaurants" ...), as the seed files hold them. */
    private final Map<String, List<JsonObject>> kinds = new HashMap<String, List<JsonObject>>();
    private final Map<String, Social> social = new HashMap<String, Social>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final List<JsonObject> activities = new ArrayList<JsonObject>();
    private int nextId = 5000;

    /** Likes, ratings, views, comments and bookmarks of one object ("type:id"). */
    static class Social {
        final Set<String> likers = new LinkedHashSet<String>();
        final Map<String, Double> rates = new LinkedHashMap<String, Double>();
        final Set<String> bookmarkers = new LinkedHashSet<String>();
        final List<JsonObject> comments = new ArrayList<JsonObject>();
        int views;
    }

    public static synchronized Store get() {
        if (instance == null) {
            instance = new Store();
        }
        return instance;
    }

    private Store() {
        File dir = new File(System.getProperty("backend.data", "stubs/server/data"));
        File[] files = dir.listFiles();
        if (files == null) {
            System.err.println("backend: no seed data in " + dir.getAbsolutePath());
            return;
        }
        for (File f : files) {
            String name = f.getName();
            if (name.endsWith(".json")) {
                JsonElement e = load(f);
                if (e.isJsonArray()) {
                    List<JsonObject> list = new ArrayList<JsonObject>();
                    for (JsonElement item : e.getAsJsonArray()) {
                        list.add(item.getAsJsonObject());
                    }
                    kinds.put(name.substring(0, name.length() - 5), list);
                }
            }
        }
        seedSocial();
    }

    private static JsonElement load(File f) {
        try {
            Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8);
            try {
                return new JsonParser().parse(r);
            } finally {
                r.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException(f + ": " + e);
        }
    }

    /** social.json rows: {"type","id","user","like":true,"rate":4,"views":n,"comment":"..","at":".."}. */
    private void seedSocial() {
        for (JsonObject row : list("social")) {
            Social s = social(str(row, "type"), str(row, "id"));
            String user = str(row, "user");
            if (row.has("views")) {
                s.views += row.get("views").getAsInt();
            }
            if (row.has("like")) {
                s.likers.add(user);
            }
            if (row.has("rate")) {
                s.rates.put(user, row.get("rate").getAsDouble());
            }
            if (row.has("comment")) {
                JsonObject c = comment(user, str(row, "comment"), str(row, "at"));
                s.comments.add(c);
                activities.add(activity("comment", user(user), str(row, "type"), str(row, "id"), "", str(c, "created_at")));
            }
        }
        activities.sort(new Comparator<JsonObject>() {
            public int compare(JsonObject a, JsonObject b) {
                return str(b, "created_at").compareTo(str(a, "created_at"));
            }
        });
    }

    // ---- items ----

    public List<JsonObject> list(String kind) {
        List<JsonObject> l = kinds.get(kind);
        if (l == null) {
            l = new ArrayList<JsonObject>();
            kinds.put(kind, l);
        }
        return l;
    }

    public JsonObject find(String kind, String key, String value) {
        if (value == null) {
            return null;
        }
        for (JsonObject o : list(kind)) {
            if (value.equals(str(o, key))) {
                return o;
            }
        }
        return null;
    }

    /** Items whose key is one of the comma-separated ids, in the order of the ids. */
    public List<JsonObject> byIds(String kind, String key, String ids) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (String id : splitIds(ids)) {
            JsonObject o = find(kind, key, id);
            if (o != null) {
                out.add(o);
            }
        }
        return out;
    }

    public static List<String> splitIds(String ids) {
        List<String> out = new ArrayList<String>();
        if (ids != null) {
            for (String id : ids.split(",")) {
                if (!id.trim().isEmpty()) {
                    out.add(id.trim());
                }
            }
        }
        return out;
    }

    public synchronized String newId() {
        return String.valueOf(nextId++);
    }

    /** Seed kind of an object type. */
    public static String kindOf(String type) {
        switch (type) {
            case "news": return "news";
            case "review": return "reviews";
            case "where_to_eat": return "restaurants";
            case "recipe": return "recipes";
            case "reservation": return "reservations";
            case "delivery": return "deliveries";
            case "readerschoice": return "reader_choices";
            case "review_and_photo": return "review_and_photos";
            default: return null;
        }
    }

    public String objectName(String type, String id) {
        String kind = kindOf(type);
        JsonObject o = kind == null ? null : find(kind, "id", id);
        for (String k : new String[]{"title", "name", "headline"}) {
            if (o != null && o.has(k)) {
                return str(o, k);
            }
        }
        return "";
    }

    // ---- queries ----

    /** One page (1-based); per_page 0 or less means all. */
    public static <T> List<T> page(List<T> all, int page, int perPage) {
        if (perPage <= 0) {
            return all;
        }
        int from = Math.max(0, (page - 1) * perPage);
        if (from >= all.size()) {
            return new ArrayList<T>();
        }
        return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + perPage)));
    }

    public static <T> List<T> page(List<T> all, HttpRequest r, int defaultPerPage) {
        return page(all, r.intParam("page", 1), r.intParam("per_page", defaultPerPage));
    }

    /** Items where one of the keys contains every word of the term (case-insensitive). */
    public static List<JsonObject> search(List<JsonObject> items, String term, String... keys) {
        if (term == null || term.trim().isEmpty()) {
            return new ArrayList<JsonObject>(items);
        }
        String[] words = term.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject o : items) {
            StringBuilder text = new StringBuilder();
            for (String k : keys) {
                text.append(' ').append(str(o, k).toLowerCase(Locale.ROOT));
            }
            boolean all = true;
            for (String w : words) {
                all &= text.indexOf(w) >= 0;
            }
            if (all) {
                out.add(o);
            }
        }
        return out;
    }

    public static List<JsonObject> filter(List<JsonObject> items, String key, String value) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject o : items) {
            if (matches(o.get(key), value)) {
                out.add(o);
            }
        }
        return out;
    }

    /** A value equals the given one, or an array holds it. */
    private static boolean matches(JsonElement e, String value) {
        if (e == null || e.isJsonNull()) {
            return false;
        }
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                if (matches(x, value)) {
                    return true;
                }
            }
            return false;
        }
        if (e.isJsonObject()) {
            return matches(e.getAsJsonObject().get("id"), value);
        }
        return e.getAsString().equalsIgnoreCase(value);
    }

    /** Great-circle distance in km. */
    public static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Copies of the items sorted by distance from (lat, lng), each with its "distance" in km. */
    public static List<JsonObject> byDistance(List<JsonObject> items, double lat, double lng,
                                              String latKey, String lngKey, String distanceKey) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject o : items) {
            if (!o.has(latKey) || !o.has(lngKey)) {
                continue;
            }
            JsonObject c = copy(o);
            double d = distanceKm(lat, lng, num(o, latKey), num(o, lngKey));
            c.addProperty(distanceKey, String.format(Locale.US, "%.2f", d));
            out.add(c);
        }
        Collections.sort(out, new Comparator<JsonObject>() {
            public int compare(JsonObject a, JsonObject b) {
                return Double.compare(num(a, distanceKey), num(b, distanceKey));
            }
        });
        return out;
    }

    public static List<JsonObject> sortBy(List<JsonObject> items, final String key, final boolean descending) {
        List<JsonObject> out = new ArrayList<JsonObject>(items);
        Collections.sort(out, new Comparator<JsonObject>() {
            public int compare(JsonObject a, JsonObject b) {
                int c = str(a, key).compareToIgnoreCase(str(b, key));
                return descending ? -c : c;
            }
        });
        return out;
    }

    // ---- JSON helpers ----

    public static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public static double num(JsonObject o, String key) {
        try {
            return Double.parseDouble(str(o, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static JsonObject copy(JsonObject o) {
        return new JsonParser().parse(o.toString()).getAsJsonObject();
    }

    public static JsonArray array(List<JsonObject> items) {
        JsonArray a = new JsonArray();
        for (JsonObject o : items) {
            a.add(o);
        }
        return a;
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static String format(String pattern, String date) {
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date);
            return new SimpleDateFormat(pattern, Locale.US).format(d);
        } catch (Exception e) {
            return date;
        }
    }

    // ---- users and tokens ----

    public JsonObject user(String id) {
        return find("users", "id", id);
    }

    public JsonObject userByEmail(String email) {
        if (email == null) {
            return null;
        }
        for (JsonObject u : list("users")) {
            if (str(u, "email").equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    /** The account a token was issued to, or null. */
    public JsonObject userByToken(String token) {
        return token == null || token.isEmpty() ? null : user(tokens.get(token));
    }

    /** The user's token, issued at the first sign-in and kept. */
    public String tokenOf(JsonObject user) {
        for (Map.Entry<String, String> e : tokens.entrySet()) {
            if (e.getValue().equals(str(user, "id"))) {
                return e.getKey();
            }
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, str(user, "id"));
        return token;
    }

    // ---- social state ----

    public Social social(String type, String id) {
        String key = type + ":" + id;
        Social s = social.get(key);
        if (s == null) {
            s = new Social();
            social.put(key, s);
        }
        return s;
    }

    public JsonObject comment(String userId, String content, String at) {
        JsonObject u = user(userId);
        JsonObject c = new JsonObject();
        c.addProperty("id", newId());
        c.addProperty("content", content);
        c.addProperty("created_at", at == null || at.isEmpty() ? now() : at);
        c.addProperty("user_id", userId);
        c.addProperty("user_name", displayName(u));
        c.addProperty("user_avatar", str(u, "avatar"));
        return c;
    }

    public static String displayName(JsonObject u) {
        if (u == null) {
            return "";
        }
        String n = (str(u, "first_name") + " " + str(u, "last_name")).trim();
        return n.isEmpty() ? str(u, "email") : n;
    }

    /** Objects (type + id) the user has bookmarked, newest first. */
    public List<String[]> bookmarksOf(String userId) {
        List<String[]> out = new ArrayList<String[]>();
        for (Map.Entry<String, Social> e : social.entrySet()) {
            if (e.getValue().bookmarkers.contains(userId)) {
                int c = e.getKey().indexOf(':');
                out.add(new String[]{e.getKey().substring(0, c), e.getKey().substring(c + 1)});
            }
        }
        return out;
    }

    /** Every type:id key that has social state, for rankings. */
    public Map<String, Social> allSocial() {
        return social;
    }

    public void recordActivity(String action, JsonObject user, String type, String id, String name) {
        activities.add(0, activity(action, user, type, id, name, now()));
    }

    /** An activity row; an empty name is taken from the object's title, name or headline. */
    private JsonObject activity(String action, JsonObject user, String type, String id, String name, String at) {
        JsonObject a = new JsonObject();
        a.addProperty("action", action);
        a.addProperty("object_type", type);
        a.addProperty("object_id", id);
        a.addProperty("object_name", name == null || name.isEmpty() ? objectName(type, id) : name);
        a.addProperty("user_name", displayName(user));
        a.addProperty("user_avatar", str(user, "avatar"));
        a.addProperty("created_at", at);
        return a;
    }

    public List<JsonObject> activities() {
        return activities;
    }
}
