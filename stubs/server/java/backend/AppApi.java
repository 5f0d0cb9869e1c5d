// Stands in for the app's two API servers, the content server (http://api.food-portal.example) and
// the social/user server (http://backend-app.example/api). The app reaches some paths through either
// host, so both share one route table keyed by path. Answers follow /work/tools/shapes.md.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static backend.BackendServer.on;
import static backend.Store.str;

public class AppApi {
    static final String APP = "app";

    /** The route table: one line per endpoint (on(method, APP or a host, path, handler)). */
    static void register() {
        // content server (SF)
        on("GET", APP, "/article/topstories", AppApi::topStories);
        on("GET", APP, "/news", AppApi::news);
        on("GET", APP, "/reviews", AppApi::reviews);
        on("GET", APP, "/reviews/nearby", AppApi::reviewsNearby);
        on("GET", APP, "/reviewer", AppApi::reviewers);
        on("GET", APP, "/restaurant", AppApi::restaurants);
        on("GET", APP, "/restaurant/nearby", AppApi::restaurantsNearby);
        on("GET", APP, "/restaurant/relatedreviews", AppApi::relatedReviews);
        on("GET", APP, "/cuisines", AppApi::cuisines);
        on("GET", APP, "/dishes", AppApi::dishes);
        on("GET", APP, "/recipes/groups", r -> recipeGroups("cuisine"));
        on("GET", APP, "/recipes/columns", r -> recipeGroups("columns"));
        on("GET", APP, "/recipes/publications", r -> recipeGroups("publication"));
        on("GET", APP, "/recipes", AppApi::recipes);
        on("GET", APP, "/article", AppApi::articleSearch);
        on("GET", APP, "/cheatsheet", r -> cheatsheets(r, null));
        on("GET", APP, "/cheatsheet/search", r -> cheatsheets(r, r.param("search")));
        on("GET", APP, "/reservation", AppApi::reservationsByLetter);

        // social server (VNV)
        on("GET", APP, "/presenter", AppApi::presenter);
        on("GET", APP, "/presenter/mostview", r -> ranking(r, r.param("type", "news"), "views"));
        on("GET", APP, "/presenter/most_commented_news", r -> ranking(r, "news", "comments"));
        on("GET", APP, "/presenter/most_commented_reviews", r -> ranking(r, "review", "comments"));
        on("GET", APP, "/presenter/most_read_reviews", r -> ranking(r, "review", "views"));
        on("GET", APP, "/presenter/profile", AppApi::profileCounts);
        on("GET", APP, "/comments", AppApi::comments);
        on("POST", APP, "/comments", AppApi::addComment);
        on("GET", APP, "/comments/count", AppApi::commentCount);
        on("POST", APP, "/likes", AppApi::like);
        on("POST", APP, "/rateables", AppApi::rate);
        on("POST", APP, "/viewables", AppApi::view);
        on("POST", APP, "/bookmarks", r -> bookmark(r, true));
        on("POST", APP, "/bookmarks/unbookmark", r -> bookmark(r, false));
        on("GET", APP, "/bookmarks", AppApi::bookmarks);
        on("GET", APP, "/recent_activities", r -> HttpResponse.json(Store.array(Store.page(store().activities(), r, 20))));
        on("GET", APP, "/ads", AppApi::ads);
        on("GET", APP, "/deliveries", r -> venues(r, "deliveries", "delivery", null));
        on("GET", APP, "/deliveries/get_search", r -> venues(r, "deliveries", "delivery", r.param("q", "")));
        on("GET", APP, "/deliveries/*", r -> venue(r, "deliveries", "delivery"));
        on("GET", APP, "/reservations", r -> venues(r, "reservations", "reservation", null));
        on("GET", APP, "/reservations/*", r -> venue(r, "reservations", "reservation"));
        on("GET", APP, "/personal_notes/get_pnotes", AppApi::notes);
        on("POST", APP, "/personal_notes", AppApi::writeNote);
        on("GET", APP, "/reader_choices", AppApi::readerChoices);
        on("GET", APP, "/reader_choices/*", AppApi::readerChoice);
        on("POST", APP, "/reader_choices", AppApi::createReaderChoice);
        on("GET", APP, "/review_and_photos", r -> userReviews(r, null, false));
        on("GET", APP, "/review_and_photos/get_search", r -> userReviews(r, r.param("q", ""), false));
        on("GET", APP, "/users/review_and_photos", r -> userReviews(r, null, true));
        on("GET", APP, "/review_and_photos/*", AppApi::userReview);
        on("POST", APP, "/review_and_photos", AppApi::createUserReview);
        on("POST", APP, "/review_and_photos/delete", AppApi::deleteUserReview);
        Accounts.register();
        GameApi.register();
        MakanKakiApi.register();
        PushApi.register();
    }

    static Store store() {
        return Store.get();
    }

    static JsonObject caller(HttpRequest r) {
        return store().userByToken(r.param("token"));
    }

    static String userId(HttpRequest r) {
        JsonObject u = caller(r);
        return u == null ? null : str(u, "id");
    }

    /** SF list envelope {"data":[...], "page", "per_page", "total"} of one page of the items. */
    static HttpResponse sfList(String key, List<JsonObject> all, HttpRequest r, int defaultPerPage) {
        JsonObject o = new JsonObject();
        o.add(key, Store.array(Store.page(all, r, defaultPerPage)));
        o.addProperty("page", r.intParam("page", 1));
        o.addProperty("per_page", r.intParam("per_page", defaultPerPage));
        o.addProperty("total", all.size());
        return HttpResponse.json(o);
    }

    static List<JsonObject> newestFirst(List<JsonObject> items, String dateKey) {
        return Store.sortBy(items, dateKey, true);
    }

    // ---- counters (the presenter block) ----

    static JsonObject counters(String type, String id, String userId) {
        Store.Social s = store().social(type, id);
        JsonObject c = new JsonObject();
        c.addProperty("id", id);
        c.addProperty("likes_count", s.likers.size());
        c.addProperty("comments_count", s.comments.size());
        c.addProperty("views_count", s.views);
        c.addProperty("rate_count", s.rates.size());
        double sum = 0;
        for (double v : s.rates.values()) {
            sum += v;
        }
        c.addProperty("rating", s.rates.isEmpty() ? 0 : Math.round(sum / s.rates.size() * 10) / 10.0);
        c.addProperty("liked", userId != null && s.likers.contains(userId));
        boolean commented = false;
        for (JsonObject cm : s.comments) {
            commented |= str(cm, "user_id").equals(userId);
        }
        c.addProperty("commented", commented);
        c.addProperty("bookmarked", userId != null && s.bookmarkers.contains(userId));
        JsonObject last = s.comments.isEmpty() ? null : s.comments.get(s.comments.size() - 1);
        c.addProperty("last_comment_content", str(last, "content"));
        c.addProperty("last_comment_user_avatar", str(last, "user_avatar"));
        c.addProperty("last_comment_username", str(last, "user_name"));
        List<String> likers = new ArrayList<String>(s.likers);
        Collections.reverse(likers);
        JsonArray by = new JsonArray();
        for (String uid : Store.page(likers, 1, 5)) {
            by.add(Accounts.publicUser(store().user(uid)));
        }
        c.add("last_liked_by", by);
        return c;
    }

    static JsonObject withCounters(JsonObject item, String type, String userId) {
        JsonObject o = Store.copy(item);
        for (Map.Entry<String, JsonElement> e : counters(type, str(item, "id"), userId).entrySet()) {
            o.add(e.getKey(), e.getValue());
        }
        return o;
    }

    // ---- renderers: seed item -> answer item ----

    static JsonObject news(JsonObject n) {
        JsonObject o = Store.copy(n);
        o.addProperty("content_id", str(n, "id"));
        o.remove("top");
        return o;
    }

    static JsonObject review(JsonObject v) {
        JsonObject o = Store.copy(v);
        o.remove("top");
        JsonObject reviewer = store().find("reviewers", "critic_id", str(v, "reviewer_id"));
        if (reviewer != null) {
            o.add("reviewer", reviewer);
        }
        JsonObject rest = store().find("restaurants", "id", str(v, "related_restaurant_id"));
        if (rest != null) {
            o.add("restaurant", restaurant(rest));
        }
        return o;
    }

    static JsonObject restaurant(JsonObject rest) {
        JsonObject o = Store.copy(rest);
        List<String> names = new ArrayList<String>();
        JsonArray types = new JsonArray();
        if (rest.has("cuisine_ids")) {
            for (JsonElement id : rest.getAsJsonArray("cuisine_ids")) {
                JsonObject c = store().find("cuisines", "id", id.getAsString());
                if (c != null) {
                    names.add(str(c, "type"));
                    JsonObject t = new JsonObject();
                    t.addProperty("cuisine_type_name", str(c, "type"));
                    types.add(t);
                }
            }
        }
        o.addProperty("cuisine_type_name", String.join(", ", names));
        o.add("cuisine_types", types);
        double[] xy = ExternalApi.svy21(Store.num(rest, "latitude"), Store.num(rest, "longitude"));
        o.addProperty("geometry_x", String.format(Locale.US, "%.4f", xy[0]));
        o.addProperty("geometry_y", String.format(Locale.US, "%.4f", xy[1]));
        return o;
    }

    static List<JsonObject> render(List<JsonObject> items, String kind) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject i : items) {
            if (kind.equals("news")) {
                out.add(news(i));
            } else if (kind.equals("reviews")) {
                out.add(review(i));
            } else if (kind.equals("restaurants")) {
                out.add(restaurant(i));
            } else {
                out.add(Store.copy(i));
            }
        }
        return out;
    }

    // ---- content server ----

    /** The items marked "top" among news and reviews, newest first. */
    static HttpResponse topStories(HttpRequest r) {
        List<JsonObject> top = new ArrayList<JsonObject>();
        for (JsonObject n : store().list("news")) {
            if (n.has("top")) {
                top.add(story(n, "news", str(n, "created_at")));
            }
        }
        for (JsonObject v : store().list("reviews")) {
            if (v.has("top")) {
                top.add(story(v, "review", str(v, "created_date")));
            }
        }
        top = newestFirst(top, "date");
        for (JsonObject s : top) {
            s.remove("date");
        }
        return sfList("data", top, r, 10);
    }

    private static JsonObject story(JsonObject item, String type, String date) {
        JsonObject s = new JsonObject();
        s.addProperty("title", str(item, "title"));
        s.addProperty("image_url", str(item, "featured_image"));
        s.addProperty("type", type);
        s.addProperty("external_url", str(item, "external_url"));
        s.addProperty("content_id", str(item, "id"));
        s.addProperty("date", date);
        return s;
    }

    static HttpResponse news(HttpRequest r) {
        List<JsonObject> items;
        if (r.param("news_id") != null) {
            items = store().byIds("news", "id", r.param("news_id"));
        } else {
            items = Store.search(newestFirst(store().list("news"), "created_at"), r.param("title"), "title");
        }
        return sfList("data", render(items, "news"), r, 10);
    }

    static HttpResponse reviews(HttpRequest r) {
        List<JsonObject> items;
        if (r.param("review_id") != null) {
            items = store().byIds("reviews", "id", r.param("review_id"));
        } else {
            items = newestFirst(store().list("reviews"), "created_date");
            if (r.param("reviewer_id") != null) {
                items = Store.filter(items, "reviewer_id", r.param("reviewer_id"));
            }
            items = Store.search(items, r.param("title"), "title");
        }
        return sfList("data", render(items, "reviews"), r, 10);
    }

    /** Reviews of the restaurants nearest to the given point. */
    static HttpResponse reviewsNearby(HttpRequest r) {
        List<JsonObject> near = Store.byDistance(store().list("restaurants"), r.doubleParam("latitude", 0),
                r.doubleParam("longitude", 0), "latitude", "longitude", "distance");
        List<JsonObject> items = new ArrayList<JsonObject>();
        for (JsonObject rest : near) {
            for (JsonObject v : Store.filter(store().list("reviews"), "related_restaurant_id", str(rest, "id"))) {
                JsonObject o = review(v);
                o.getAsJsonObject("restaurant").addProperty("distance", str(rest, "distance"));
                items.add(o);
            }
        }
        return sfList("data", items, r, 10);
    }

    static HttpResponse reviewers(HttpRequest r) {
        List<JsonObject> items = new ArrayList<JsonObject>();
        for (JsonObject v : store().list("reviewers")) {
            JsonObject o = Store.copy(v);
            o.addProperty("submitted_reviews", Store.filter(store().list("reviews"), "reviewer_id", str(v, "critic_id")).size());
            items.add(o);
        }
        if ("TRUE".equalsIgnoreCase(r.param("orderP"))) {
            items = Store.sortBy(Store.sortBy(items, "critic_name", false), "publisher_name", false);
        }
        return sfList("data", items, r, 99);
    }

    static HttpResponse restaurants(HttpRequest r) {
        List<JsonObject> items;
        if (r.param("restaurant_id") != null) {
            items = store().byIds("restaurants", "id", r.param("restaurant_id"));
        } else {
            items = Store.sortBy(store().list("restaurants"), "name", false);
            if (r.param("cuisine_id") != null) {
                items = Store.filter(items, "cuisine_ids", r.param("cuisine_id"));
            }
            if (r.param("dish_id") != null) {
                items = Store.filter(items, "dish_ids", r.param("dish_id"));
            }
        }
        return sfList("data", render(items, "restaurants"), r, 10);
    }

    static HttpResponse restaurantsNearby(HttpRequest r) {
        List<JsonObject> near = Store.byDistance(store().list("restaurants"), r.doubleParam("latitude", 0),
                r.doubleParam("longitude", 0), "latitude", "longitude", "distance");
        List<JsonObject> items = new ArrayList<JsonObject>();
        for (JsonObject n : near) {
            JsonObject o = restaurant(n);
            o.addProperty("distance", str(n, "distance"));
            items.add(o);
        }
        return sfList("data", items, r, 10);
    }

    static HttpResponse relatedReviews(HttpRequest r) {
        List<JsonObject> items = Store.filter(store().list("reviews"), "related_restaurant_id", r.param("restaurant_id", ""));
        return sfList("data", render(newestFirst(items, "created_date"), "reviews"), r, 100);
    }

    static HttpResponse cuisines(HttpRequest r) {
        List<JsonObject> items = new ArrayList<JsonObject>();
        for (JsonObject c : Store.sortBy(store().list("cuisines"), "type", false)) {
            JsonObject o = Store.copy(c);
            o.addProperty("total_restaurant_count",
                    String.valueOf(Store.filter(store().list("restaurants"), "cuisine_ids", str(c, "id")).size()));
            items.add(o);
        }
        return sfList("data", items, r, 0);
    }

    static HttpResponse dishes(HttpRequest r) {
        List<JsonObject> items = new ArrayList<JsonObject>();
        for (JsonObject d : Store.sortBy(store().list("dishes"), "name", false)) {
            JsonObject o = Store.copy(d);
            o.addProperty("total_count",
                    String.valueOf(Store.filter(store().list("restaurants"), "dish_ids", str(d, "id")).size()));
            items.add(o);
        }
        return sfList("data", items, r, 0);
    }

    static final String[][] GROUP_KEYS = {{"cuisine", "group_id"}, {"columns", "column_id"}, {"publication", "publication_id"}};

    static String groupKey(String kind) {
        for (String[] k : GROUP_KEYS) {
            if (k[0].equals(kind)) {
                return k[1];
            }
        }
        return null;
    }

    static HttpResponse recipeGroups(String kind) {
        JsonArray out = new JsonArray();
        for (JsonObject g : Store.filter(store().list("recipe_groups"), "kind", kind)) {
            JsonObject o = Store.copy(g);
            o.remove("kind");
            o.addProperty("total_recipe_count",
                    String.valueOf(Store.filter(store().list("recipes"), groupKey(kind), str(g, "id")).size()));
            out.add(o);
        }
        return HttpResponse.json(out);
    }

    static JsonObject recipe(JsonObject rec, String userId) {
        JsonObject o = Store.copy(rec);
        o.addProperty("noted", userId != null && note(userId, str(rec, "id")) != null);
        return o;
    }

    static HttpResponse recipes(HttpRequest r) {
        List<JsonObject> items;
        if (r.param("recipe_id") != null) {
            items = store().byIds("recipes", "id", r.param("recipe_id"));
        } else {
            items = newestFirst(store().list("recipes"), "created_date");
            for (String[] k : GROUP_KEYS) {
                if (r.param(k[1]) != null) {
                    items = Store.filter(items, k[1], r.param(k[1]));
                }
            }
        }
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject rec : items) {
            out.add(recipe(rec, userId(r)));
        }
        return sfList("data", out, r, 10);
    }

    /** Kinds the article search covers: kind, type_name, searched key, date key, counters' type. */
    static final String[][] ARTICLE_KINDS = {
            {"news", "news", "title", "created_at", "news"},
            {"reviews", "review", "title", "created_date", "review"},
            {"restaurants", "restaurant", "name", "created_date", "where_to_eat"},
            {"recipes", "recipe", "title", "created_date", "recipe"},
            {"reservations", "reservation", "name", "created_at", "reservation"},
            {"deliveries", "delivery", "name", "created_at", "delivery"},
            {"reader_choices", "readerschoice", "headline", "created_at", "readerschoice"},
            {"review_and_photos", "review_and_photo", "title", "created_at", "review_and_photo"}};

    static HttpResponse articleSearch(HttpRequest r) {
        String only = r.param("type_name");
        String term = r.param("search", "");
        String uid = userId(r);
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (String[] k : ARTICLE_KINDS) {
            if (only != null && !only.equals(k[1])) {
                continue;
            }
            List<JsonObject> items = Store.search(newestFirst(visible(k[0]), k[3]), term, k[2]);
            for (JsonObject i : items) {
                JsonObject o = withCounters(item(k[0], i, uid, r), k[4], uid);
                o.addProperty("type_name", k[1]);
                out.add(o);
            }
        }
        return sfList("article", out, r, 10);
    }

    /** One item of any kind, as its own list renders it. */
    static JsonObject item(String kind, JsonObject i, String uid, HttpRequest r) {
        return kind.equals("recipes") ? recipe(i, uid)
                : kind.equals("reader_choices") ? readerChoice(i, uid)
                : kind.equals("review_and_photos") ? userReview(i, r)
                : render(Collections.singletonList(i), kind).get(0);
    }

    /** Items the public may see (user reviews only once approved). */
    static List<JsonObject> visible(String kind) {
        if (kind.equals("review_and_photos")) {
            return Store.filter(store().list(kind), "status", "approved");
        }
        return store().list(kind);
    }

    static HttpResponse cheatsheets(HttpRequest r, String term) {
        List<JsonObject> items = Store.search(store().list("cheatsheets"), term, "cheatsheet_name", "main_content");
        return sfList("data", items, r, 100);
    }

    /** SF reservation: by name (search) over all, else by first letter (alphabet_char, default "#" = no letter). */
    static HttpResponse reservationsByLetter(HttpRequest r) {
        List<JsonObject> items = Store.sortBy(store().list("reservations"), "name", false);
        String letter = r.param("search") != null ? null : r.param("alphabet_char", "#");
        if (letter != null) {
            List<JsonObject> l = new ArrayList<JsonObject>();
            for (JsonObject o : items) {
                String name = str(o, "name").trim().toUpperCase(Locale.ROOT);
                char c = name.isEmpty() ? '#' : name.charAt(0);
                if (letter.equals("#") ? !(c >= 'A' && c <= 'Z') : letter.equalsIgnoreCase(String.valueOf(c))) {
                    l.add(o);
                }
            }
            items = l;
        }
        items = Store.search(items, r.param("search"), "name");
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject o : items) {
            out.add(withCounters(o, "reservation", userId(r)));
        }
        return sfList("data", out, r, 10);
    }

    // ---- social server ----

    /** One row of counters per id, in the order of object_ids. */
    static HttpResponse presenter(HttpRequest r) {
        JsonArray out = new JsonArray();
        String uid = userId(r);
        for (String id : Store.splitIds(r.param("object_ids"))) {
            out.add(counters(r.param("type", ""), id, uid));
        }
        return HttpResponse.json(out);
    }

    /** Objects of a type ranked by views or comments (most first); news and reviews only. */
    static HttpResponse ranking(HttpRequest r, final String type, final String by) {
        String kind = type.equals("review") ? "reviews" : "news";
        final String uid = userId(r);
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject item : store().list(kind)) {
            rows.add(counters(type, str(item, "id"), uid));
        }
        final String key = by.equals("views") ? "views_count" : "comments_count";
        Collections.sort(rows, new Comparator<JsonObject>() {
            public int compare(JsonObject a, JsonObject b) {
                return Double.compare(Store.num(b, key), Store.num(a, key));
            }
        });
        return HttpResponse.json(Store.array(Store.page(rows, r, 10)));
    }

    static HttpResponse profileCounts(HttpRequest r) {
        JsonObject u = r.param("user_id") != null ? store().user(r.param("user_id")) : store().userByEmail(r.param("email"));
        if (u == null) {
            return HttpResponse.error(404, "User not found");
        }
        String uid = str(u, "id");
        JsonObject o = Accounts.publicUser(u);
        o.addProperty("reader_choices_count", Store.filter(store().list("reader_choices"), "user_id", uid).size());
        o.addProperty("review_and_photos_count", Store.filter(store().list("review_and_photos"), "user_id", uid).size());
        return HttpResponse.json(o);
    }

    static HttpResponse comments(HttpRequest r) {
        List<JsonObject> all = new ArrayList<JsonObject>(store().social(r.param("type", ""), r.param("object_id", "")).comments);
        Collections.reverse(all);
        return HttpResponse.json(Store.array(Store.page(all, r, 10)));
    }

    static HttpResponse addComment(HttpRequest r) {
        JsonObject u = caller(r);
        if (u == null) {
            return HttpResponse.error(401, "Please log in to comment");
        }
        String content = r.param("content", "").trim();
        if (content.isEmpty()) {
            return HttpResponse.status("failed", "error", "The comment is empty");
        }
        String type = r.param("type", "");
        String id = r.param("object_id", "");
        store().social(type, id).comments.add(store().comment(str(u, "id"), content, null));
        store().recordActivity("comment", u, type, id, r.param("object_name", ""));
        JsonObject o = counters(type, id, str(u, "id"));
        o.addProperty("status", "success");
        o.addProperty("claim", content.replace("\n", "").length() >= 4 ? "success" : "failed");
        return HttpResponse.json(o);
    }

    static HttpResponse commentCount(HttpRequest r) {
        String type = r.param("type", "");
        if (r.param("object_ids") != null) {
            JsonArray out = new JsonArray();
            for (String id : Store.splitIds(r.param("object_ids"))) {
                out.add(commentCount(type, id));
            }
            return HttpResponse.json(out);
        }
        return HttpResponse.json(commentCount(type, r.param("object_id", "")));
    }

    static JsonObject commentCount(String type, String id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("type", type);
        o.addProperty("count", store().social(type, id).comments.size());
        return o;
    }

    static HttpResponse like(HttpRequest r) {
        JsonObject u = caller(r);
        if (u == null) {
            return HttpResponse.error(401, "Please log in to like");
        }
        String type = r.param("type", "");
        String id = r.param("object_id", "");
        if (store().social(type, id).likers.add(str(u, "id"))) {
            store().recordActivity("like", u, type, id, r.param("object_name", ""));
        }
        return done(type, id, str(u, "id"));
    }

    static HttpResponse rate(HttpRequest r) {
        JsonObject u = caller(r);
        if (u == null) {
            return HttpResponse.error(401, "Please log in to rate");
        }
        double rate = r.doubleParam("rate", -1);
        if (rate < 0 || rate > 5) {
            return HttpResponse.error(422, "Rating must be between 0 and 5");
        }
        String type = r.param("type", "");
        String id = r.param("object_id", "");
        store().social(type, id).rates.put(str(u, "id"), rate);
        store().recordActivity("rate", u, type, id, r.param("object_name", ""));
        return done(type, id, str(u, "id"));
    }

    static HttpResponse view(HttpRequest r) {
        String type = r.param("type", "");
        String id = r.param("object_id", "");
        store().social(type, id).views++;
        return done(type, id, userId(r));
    }

    static HttpResponse bookmark(HttpRequest r, boolean add) {
        JsonObject u = caller(r);
        if (u == null) {
            return HttpResponse.error(401, "Please log in to bookmark");
        }
        String type = r.param("type", "");
        String id = r.param("object_id", "");
        Store.Social s = store().social(type, id);
        if (add) {
            s.bookmarkers.remove(str(u, "id"));
            s.bookmarkers.add(str(u, "id"));
            store().recordActivity("bookmark", u, type, id, "");
        } else {
            s.bookmarkers.remove(str(u, "id"));
        }
        return done(type, id, str(u, "id"));
    }

    private static HttpResponse done(String type, String id, String userId) {
        JsonObject o = counters(type, id, userId);
        o.addProperty("status", "success");
        return HttpResponse.json(o);
    }

    /** The caller's bookmarks, newest first: each the object's own item + counters + object_type/id. */
    static HttpResponse bookmarks(HttpRequest r) {
        JsonObject u = caller(r);
        if (u == null) {
            return HttpResponse.error(401, "Please log in to see your bookmarks");
        }
        String uid = str(u, "id");
        List<String[]> marks = store().bookmarksOf(uid);
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (String[] m : marks) {
            String kind = Store.kindOf(m[0]);
            JsonObject item = kind == null ? null : store().find(kind, "id", m[1]);
            if (item == null) {
                continue;
            }
            JsonObject o = withCounters(item(kind, item, uid, r), m[0], uid);
            o.addProperty("object_type", m[0]);
            o.addProperty("object_id", m[1]);
            rows.add(o);
        }
        Collections.reverse(rows);
        return HttpResponse.json(Store.array(Store.page(rows, r, 10)));
    }

    /** The home-button slots, in slot order (type=iphone selects the iPhone-sized set). */
    static HttpResponse ads(HttpRequest r) {
        List<JsonObject> slots = Store.filter(store().list("ads"), "device", r.param("type", "iphone"));
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject s : Store.sortBy(slots, "slot", false)) {
            JsonObject o = Store.copy(s);
            o.remove("device");
            out.add(o);
        }
        return HttpResponse.json(Store.array(out));
    }

    /** Reservations / deliveries (VNV): filter=featured|popular, q= search, paged, with counters. */
    static HttpResponse venues(HttpRequest r, String kind, final String type, String q) {
        List<JsonObject> items = Store.sortBy(store().list(kind), "name", false);
        String filter = r.param("filter");
        if ("featured".equals(filter)) {
            items = Store.filter(items, "featured", "true");
        }
        String uid = userId(r);
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject i : Store.search(items, q, "name", "address", "information")) {
            out.add(venue(i, type, uid));
        }
        if ("popular".equals(filter)) {
            Collections.sort(out, new Comparator<JsonObject>() {
                public int compare(JsonObject a, JsonObject b) {
                    return Double.compare(Store.num(b, "views_count") + 5 * Store.num(b, "likes_count"),
                            Store.num(a, "views_count") + 5 * Store.num(a, "likes_count"));
                }
            });
        }
        return HttpResponse.json(Store.array(Store.page(out, r, 10)));
    }

    static JsonObject venue(JsonObject item, String type, String uid) {
        JsonObject o = withCounters(item, type, uid);
        o.remove("featured");
        if (type.equals("delivery")) {
            o.addProperty("static_map_url", ExternalApi.mapUrl(Store.num(item, "location_x"), Store.num(item, "location_y")));
        }
        return o;
    }

    static HttpResponse venue(HttpRequest r, String kind, String type) {
        JsonObject item = store().find(kind, "id", BackendServer.lastSegment(r));
        if (item == null) {
            return HttpResponse.error(404, "Not found");
        }
        return HttpResponse.json(venue(item, type, userId(r)));
    }

    // ---- personal notes ----

    static JsonObject note(String userId, String recipeId) {
        for (JsonObject n : store().list("notes")) {
            if (str(n, "user_id").equals(userId) && str(n, "recipe_id").equals(recipeId)) {
                return n;
            }
        }
        return null;
    }

    static JsonObject noteOut(JsonObject n) {
        JsonObject o = Store.copy(n);
        o.remove("user_id");
        return o;
    }

    /** With recipe_id: that note (object) or {"status":"failed"}; else the caller's notes (array). */
    static HttpResponse notes(HttpRequest r) {
        String uid = userId(r);
        if (r.param("recipe_id") != null) {
            JsonObject n = uid == null ? null : note(uid, r.param("recipe_id"));
            return n == null ? HttpResponse.status("failed", "error", "No note") : HttpResponse.json(noteOut(n));
        }
        List<JsonObject> mine = new ArrayList<JsonObject>();
        for (JsonObject n : newestFirst(Store.filter(store().list("notes"), "user_id", uid == null ? "" : uid), "updated_at")) {
            mine.add(noteOut(n));
        }
        return HttpResponse.json(Store.array(Store.page(mine, r, 10)));
    }

    /** Writes (or replaces) the caller's note on a recipe; empty content deletes it. */
    static HttpResponse writeNote(HttpRequest r) {
        String uid = userId(r);
        if (uid == null) {
            return HttpResponse.error(401, "Please log in to write a note");
        }
        String recipeId = r.param("recipe_id", "");
        JsonObject n = note(uid, recipeId);
        String content = r.param("content", "");
        if (content.trim().isEmpty()) {
            if (n != null) {
                store().list("notes").remove(n);
            }
            return HttpResponse.status("success", "message", "Note deleted");
        }
        if (n == null) {
            n = new JsonObject();
            n.addProperty("id", store().newId());
            n.addProperty("user_id", uid);
            n.addProperty("recipe_id", recipeId);
            store().list("notes").add(n);
        }
        n.addProperty("content", content);
        n.addProperty("featured_image", r.param("featured_image", ""));
        n.addProperty("recipe_name", r.param("recipe_name", ""));
        n.addProperty("updated_at", Store.now());
        JsonObject o = noteOut(n);
        o.addProperty("status", "success");
        return HttpResponse.json(o);
    }

    // ---- readers' choice ----

    static JsonObject readerChoice(JsonObject rc, String uid) {
        JsonObject o = withCounters(rc, "readerschoice", uid);
        o.addProperty("author_name", Store.displayName(store().user(str(rc, "user_id"))));
        o.addProperty("static_map_url", ExternalApi.mapUrl(Store.num(rc, "location_x"), Store.num(rc, "location_y")));
        o.remove("user_id");
        return o;
    }

    /** All, by user_email, or the caller's own (type=owner); newest first. */
    static HttpResponse readerChoices(HttpRequest r) {
        List<JsonObject> items = newestFirst(store().list("reader_choices"), "created_at");
        String owner = null;
        if ("owner".equals(r.param("type"))) {
            owner = userId(r) == null ? "" : userId(r);
        } else if (r.param("user_email") != null) {
            JsonObject u = store().userByEmail(r.param("user_email"));
            owner = u == null ? "" : str(u, "id");
        }
        if (owner != null) {
            items = Store.filter(items, "user_id", owner);
        }
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject rc : items) {
            out.add(readerChoice(rc, userId(r)));
        }
        return HttpResponse.json(Store.array(Store.page(out, r, 10)));
    }

    static HttpResponse readerChoice(HttpRequest r) {
        JsonObject rc = store().find("reader_choices", "id", BackendServer.lastSegment(r));
        if (rc == null) {
            return HttpResponse.error(404, "Not found");
        }
        return HttpResponse.json(readerChoice(rc, userId(r)));
    }

    static HttpResponse createReaderChoice(HttpRequest r) {
        JsonObject u = caller(r);
        if (u == null) {
            return HttpResponse.status("failed", "error", "Please log in first");
        }
        String p = "reader_choice[";
        if (r.param(p + "headline]", "").trim().isEmpty() || r.param(p + "restaurant_name]", "").trim().isEmpty()) {
            return HttpResponse.status("failed", "error", "Headline and restaurant name are required");
        }
        JsonObject rc = new JsonObject();
        String id = store().newId();
        rc.addProperty("id", id);
        rc.addProperty("headline", r.param(p + "headline]"));
        rc.addProperty("restaurant_name", r.param(p + "restaurant_name]"));
        rc.addProperty("review_content", r.param(p + "review_content]", ""));
        rc.addProperty("template_no", r.intParam(p + "template_no]", 0));
        rc.addProperty("rating", r.doubleParam(p + "rating]", 0));
        rc.addProperty("address", r.param(p + "address]", ""));
        rc.addProperty("location_x", r.doubleParam(p + "locationX]", 0));
        rc.addProperty("location_y", r.doubleParam(p + "locationY]", 0));
        rc.addProperty("image_url", Accounts.upload(r.files.get(p + "image]"), "readerschoice-" + id));
        rc.addProperty("user_id", str(u, "id"));
        rc.addProperty("created_at", Store.now());
        store().list("reader_choices").add(rc);
        JsonObject o = readerChoice(rc, str(u, "id"));
        o.addProperty("status", "success");
        return HttpResponse.json(o);
    }

    // ---- users' reviews and photos ----

    static JsonObject userReview(JsonObject v, HttpRequest r) {
        String uid = userId(r);
        JsonObject o = withCounters(v, "review_and_photo", uid);
        String author = str(v, "user_id");
        o.addProperty("author_name", Store.displayName(store().user(author)));
        o.addProperty("owner_token", author.equals(uid) ? r.param("token") : "");
        o.addProperty("created_at", Store.format("dd MMM yyyy HH:mm:ss", str(v, "created_at")));
        o.addProperty("created_date", Store.format("yyyy-MM-dd", str(v, "created_at")));
        o.remove("user_id");
        return o;
    }

    /** Public list (approved, or the caller's own), a search (q), or only the caller's (mine). */
    static HttpResponse userReviews(HttpRequest r, String q, boolean mine) {
        String uid = userId(r);
        if (mine && uid == null) {
            return HttpResponse.error(401, "Please log in first");
        }
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject v : newestFirst(store().list("review_and_photos"), "created_at")) {
            boolean own = str(v, "user_id").equals(uid);
            if (mine ? own : (own || str(v, "status").equals("approved"))) {
                out.add(v);
            }
        }
        List<JsonObject> rendered = new ArrayList<JsonObject>();
        for (JsonObject v : Store.search(out, q, "title", "review_content", "address")) {
            rendered.add(userReview(v, r));
        }
        return HttpResponse.json(Store.array(Store.page(rendered, r, 10)));
    }

    static HttpResponse userReview(HttpRequest r) {
        JsonObject v = store().find("review_and_photos", "id", BackendServer.lastSegment(r));
        if (v == null) {
            return HttpResponse.error(404, "Not found");
        }
        return HttpResponse.json(userReview(v, r));
    }

    static HttpResponse createUserReview(HttpRequest r) {
        JsonObject u = caller(r);
        if (u == null) {
            return HttpResponse.status("failed", "error", "Please log in first");
        }
        String p = "review_and_photo[";
        if (r.param(p + "title]", "").trim().isEmpty()) {
            return HttpResponse.status("failed", "error", "A title is required");
        }
        JsonObject v = new JsonObject();
        String id = store().newId();
        v.addProperty("id", id);
        v.addProperty("title", r.param(p + "title]"));
        v.addProperty("review_content", r.param(p + "review_content]", ""));
        v.addProperty("address", r.param(p + "address]", ""));
        v.addProperty("location_x", r.doubleParam(p + "locationX]", 0));
        v.addProperty("location_y", r.doubleParam(p + "locationY]", 0));
        v.addProperty("image_url", Accounts.upload(r.files.get(p + "image]"), "review-photo-" + id));
        v.addProperty("user_id", str(u, "id"));
        v.addProperty("status", "pending");
        v.addProperty("created_at", Store.now());
        store().list("review_and_photos").add(v);
        JsonObject o = userReview(v, r);
        o.addProperty("status", "success");
        return HttpResponse.json(o);
    }

    static HttpResponse deleteUserReview(HttpRequest r) {
        String uid = userId(r);
        JsonObject v = store().find("review_and_photos", "id", r.param("id"));
        if (v == null) {
            return HttpResponse.status("failed", "message", "This review no longer exists");
        }
        if (uid == null || !str(v, "user_id").equals(uid)) {
            return HttpResponse.status("failed", "message", "Only the author can delete this review");
        }
        store().list("review_and_photos").remove(v);
        return HttpResponse.status("success", "message", "Your review has been deleted");
    }
}
