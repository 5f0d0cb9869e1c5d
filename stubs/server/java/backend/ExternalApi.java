// Stands in for the outside services the app calls besides its own back-end: OneMap (coordinate
// projection, static map image, mini-map page), Facebook Graph (place search, the signed-in user, photo posts) and Foursquare place search, the
// rating tracker (imrworldwide) and the foodie-wheel server the app names by a fixed IP.
// Places come from the Store's restaurants; nothing is fetched from outside.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static backend.BackendServer.on;
import static backend.Store.str;

public class ExternalApi {
    static final String ONEMAP = "www.onemap.sg";
    static final String FOODIE_WHEEL_HOST = "203.0.113.10";
    private static final List<String[]> tracked = new ArrayList<String[]>();

    static void register() {
        on("*", ONEMAP, "/arcgis/rest/services/Utilities/Geometry/GeometryServer/project", ExternalApi::project);
        on("GET", ONEMAP, "/API/services.svc/getMap", ExternalApi::map);
        on("GET", ONEMAP, "/advminimap/MiniMap.htm", ExternalApi::miniMap);
        on("GET", "graph.facebook.com", "/search", ExternalApi::facebookPlaces);
        on("GET", "graph.facebook.com", "/me", ExternalApi::facebookMe);
        on("POST", "graph.facebook.com", "/me/photos", ExternalApi::facebookPhoto);
        on("GET", "api.foursquare.com", "/v2/venues/search", ExternalApi::foursquareVenues);
        on("GET", "secure-sg.imrworldwide.com", "/priv-bin/m", ExternalApi::track);
        on("*", FOODIE_WHEEL_HOST, "/api/public/restaurant/foodiewheel", ExternalApi::foodieWheel);
    }

    // ---- OneMap ----

    /** WGS84 latitude/longitude to SVY21 (EPSG:3414) easting/northing, transverse Mercator. */
    static double[] svy21(double lat, double lon) {
        double a = 6378137.0, f = 1 / 298.257223563;
        double oLat = Math.toRadians(1.366666), oLon = Math.toRadians(103.833333);
        double oN = 38744.572, oE = 28001.642, k = 1.0;
        double e2 = 2 * f - f * f, e4 = e2 * e2, e6 = e4 * e2;
        double lr = Math.toRadians(lat);
        double s = Math.sin(lr), c = Math.cos(lr), t = Math.tan(lr);
        double s2 = s * s, c2 = c * c, c3 = c2 * c, c4 = c3 * c, c5 = c4 * c, c6 = c5 * c, c7 = c6 * c;
        double t2 = t * t, t4 = t2 * t2, t6 = t4 * t2;
        double rho = a * (1 - e2) / Math.pow(1 - e2 * s2, 1.5);
        double v = a / Math.sqrt(1 - e2 * s2);
        double psi = v / rho, psi2 = psi * psi, psi3 = psi2 * psi, psi4 = psi3 * psi;
        double w = Math.toRadians(lon) - oLon;
        double w2 = w * w, w4 = w2 * w2, w6 = w4 * w2, w8 = w6 * w2;
        double m = meridian(lr, a, e2, e4, e6), mo = meridian(oLat, a, e2, e4, e6);
        double n1 = w2 / 2 * v * s * c;
        double n2 = w4 / 24 * v * s * c3 * (4 * psi2 + psi - t2);
        double n3 = w6 / 720 * v * s * c5 * ((8 * psi4) * (11 - 24 * t2) - (28 * psi3) * (1 - 6 * t2)
                + psi2 * (1 - 32 * t2) - psi * 2 * t2 + t4);
        double n4 = w8 / 40320 * v * s * c7 * (1385 - 3111 * t2 + 543 * t4 - t6);
        double north = oN + k * (m - mo + n1 + n2 + n3 + n4);
        double e1 = w2 / 6 * c2 * (psi - t2);
        double e3 = w4 / 120 * c4 * ((4 * psi3) * (1 - 6 * t2) + psi2 * (1 + 8 * t2) - psi * 2 * t2 + t4);
        double e5 = w6 / 5040 * c6 * (61 - 479 * t2 + 179 * t4 - t6);
        double east = oE + k * v * w * c * (1 + e1 + e3 + e5);
        return new double[]{east, north};
    }

    private static double meridian(double lat, double a, double e2, double e4, double e6) {
        double a0 = 1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256;
        double a2 = 3.0 / 8 * (e2 + e4 / 4 + 15 * e6 / 128);
        double a4 = 15.0 / 256 * (e4 + 3 * e6 / 4);
        double a6 = 35 * e6 / 3072;
        return a * (a0 * lat - a2 * Math.sin(2 * lat) + a4 * Math.sin(4 * lat) - a6 * Math.sin(6 * lat));
    }

    /** The static map URL the app itself builds after a projection, for items that carry one. */
    static String mapUrl(double lat, double lng) {
        double[] xy = svy21(lat, lng);
        String p = String.format(Locale.US, "%.4f,%.4f", xy[0], xy[1]);
        return "http://" + ONEMAP + "/API/services.svc/getMap?token=YOUR_ONEMAP_TOKEN&bm=sm&level=7&size=300,110"
                + "&center=" + p + "&points=" + p;
    }

    /** GeometryServer/project: geometries {"geometries":[{"x":lng,"y":lat}]} from inSR 4326 to outSR 3414. */
    static HttpResponse project(HttpRequest r) {
        // The ArcGIS GeometryServer project operation converts between many spatial references.
        // This stub accepts only WGS84 (4326) in and SVY21 (3414) out and answers 400 for any
        // other pair.
        if (!"4326".equals(r.param("inSR")) || !"3414".equals(r.param("outSR"))) {
            return HttpResponse.json(400, error("Only inSR=4326 to outSR=3414 is supported"));
        }
        JsonElement g;
        try {
            g = new JsonParser().parse(r.param("geometries", ""));
        } catch (RuntimeException e) {
            g = null;
        }
        if (g == null || !g.isJsonObject() || !g.getAsJsonObject().has("geometries")) {
            return HttpResponse.json(400, error("Invalid geometries"));
        }
        JsonArray out = new JsonArray();
        for (JsonElement p : g.getAsJsonObject().getAsJsonArray("geometries")) {
            JsonObject in = p.getAsJsonObject();
            double[] xy = svy21(Store.num(in, "y"), Store.num(in, "x"));
            JsonObject o = new JsonObject();
            o.addProperty("x", Math.round(xy[0] * 10000) / 10000.0);
            o.addProperty("y", Math.round(xy[1] * 10000) / 10000.0);
            out.add(o);
        }
        JsonObject res = new JsonObject();
        res.addProperty("geometryType", "esriGeometryPoint");
        res.add("geometries", out);
        return HttpResponse.json(res);
    }

    private static JsonObject error(String message) {
        JsonObject e = new JsonObject();
        e.addProperty("code", 400);
        e.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", e);
        return o;
    }

    /** The map image: a plain PNG of the requested size (width,height). */
    static HttpResponse map(HttpRequest r) throws Exception {
        String[] size = r.param("size", "300,110").split(",");
        int w = 300, h = 110;
        try {
            w = Math.min(1024, Integer.parseInt(size[0].trim()));
            h = Math.min(1024, Integer.parseInt(size[1].trim()));
        } catch (RuntimeException e) {
            // keep the default size
        }
        // OneMap's getMap renders an actual map. Here the answer is whatever Images.png draws for
        // the center text. Each side is capped at 1024, and a malformed size keeps 300 by 110.
        return Images.png(r.param("center", ""), w, h);
    }

    static HttpResponse miniMap(HttpRequest r) {
        String iwt = r.param("iwt", "");
        // OneMap's mini-map page is an interactive map. This one is a single coloured block that
        // only names the requested point and zoom level.
        String html = "<html><head><title>Map</title></head><body style=\"margin:0\">"
                + "<div style=\"width:" + r.intParam("mWidth", 500) + "px;height:" + r.intParam("mHeight", 600)
                + "px;background:#cfe3cf\">Map at " + iwt.replace("<", "&lt;") + ", zoom "
                + r.param("zoomLevel", "") + "</div></body></html>";
        return new HttpResponse(200, "text/html; charset=utf-8", html.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    // ---- place search ----

    /** Restaurants matching q, nearest to center ("lat,lng") first, within maxMetres. */
    static List<JsonObject> places(String q, String center, double maxMetres) {
        String[] ll = center == null ? new String[0] : center.split(",");
        double lat = ll.length == 2 ? parse(ll[0]) : 0, lng = ll.length == 2 ? parse(ll[1]) : 0;
        List<JsonObject> near = Store.byDistance(Store.search(Store.get().list("restaurants"), q, "name", "address"),
                lat, lng, "latitude", "longitude", "distance");
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject p : near) {
            if (Store.num(p, "distance") * 1000 <= maxMetres) {
                out.add(p);
            }
        }
        return out;
    }

    private static double parse(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static final String NO_TOKEN = "An access token is required to request this resource.";

    /** The Graph API's error answer. */
    private static HttpResponse oauthError(String message) {
        JsonObject e = new JsonObject();
        e.addProperty("message", message);
        e.addProperty("type", "OAuthException");
        JsonObject o = new JsonObject();
        o.add("error", e);
        return HttpResponse.json(400, o);
    }

    /** The Graph API's own user: one Facebook id per access token (the SDK stand-in makes them). */
    static HttpResponse facebookMe(HttpRequest r) {
        String token = r.param("access_token", "");
        if (token.isEmpty()) {
            return oauthError(NO_TOKEN);
        }
        // Facebook checks the access token and returns the account that owns it. Here any
        // non-empty token is accepted, and the id is the token's string hash read as an unsigned
        // 32-bit number.
        String id = Long.toString(token.hashCode() & 0xffffffffL);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", "Facebook user " + id);
        o.addProperty("email", "fb" + id + "@facebook.example");
        return HttpResponse.json(o);
    }

    /** A photo posted to the token's own album (multipart: access_token, caption, description, source). */
    static HttpResponse facebookPhoto(HttpRequest r) {
        byte[] source = r.files.get("source");
        // Any non-empty token passes, as in facebookMe. The photo is kept in the local store's
        // facebook_photos list instead of being published anywhere.
        if (r.param("access_token", "").isEmpty()) {
            return oauthError(NO_TOKEN);
        }
        if (source == null || source.length == 0) {
            return oauthError("(#324) Requires upload file");
        }
        JsonObject p = new JsonObject();
        p.addProperty("id", Store.get().newId());
        p.addProperty("owner", Long.toString(r.param("access_token").hashCode() & 0xffffffffL));
        p.addProperty("caption", r.param("caption", ""));
        p.addProperty("description", r.param("description", ""));
        p.addProperty("image_url", Accounts.upload(source, "facebook-photo"));
        Store.get().list("facebook_photos").add(p);
        JsonObject o = new JsonObject();
        o.addProperty("id", str(p, "id"));
        return HttpResponse.json(o);
    }

    static HttpResponse facebookPlaces(HttpRequest r) {
        if (r.param("access_token", "").isEmpty()) {
            return oauthError(NO_TOKEN);
        }
        JsonArray data = new JsonArray();
        // Unlike Graph place search, results come from the local restaurant list. Every location
        // reports its city as Singapore, and distance defaults to 1000 metres when absent.
        for (JsonObject p : places(r.param("q"), r.param("center"), r.doubleParam("distance", 1000))) {
            JsonObject loc = new JsonObject();
            loc.addProperty("city", "Singapore");
            loc.addProperty("street", str(p, "address"));
            loc.addProperty("latitude", Store.num(p, "latitude"));
            loc.addProperty("longitude", Store.num(p, "longitude"));
            JsonObject o = new JsonObject();
            o.addProperty("id", "fb" + str(p, "id"));
            o.addProperty("name", str(p, "name"));
            o.add("location", loc);
            data.add(o);
        }
        JsonObject res = new JsonObject();
        res.add("data", data);
        return HttpResponse.json(res);
    }

    static HttpResponse foursquareVenues(HttpRequest r) {
        JsonArray venues = new JsonArray();
        // llAcc is the accuracy of ll, not a radius: venues are only ordered by distance (limit 30)
        for (JsonObject p : Store.page(places(r.param("query"), r.param("ll"), Double.MAX_VALUE), 1, r.intParam("limit", 30))) {
            JsonObject loc = new JsonObject();
            loc.addProperty("address", str(p, "address"));
            loc.addProperty("lat", Store.num(p, "latitude"));
            loc.addProperty("lng", Store.num(p, "longitude"));
            loc.addProperty("distance", Math.round(Store.num(p, "distance") * 1000));
            JsonObject stats = new JsonObject();
            // checkinsCount is filled from the views counter the Store keeps for the restaurant,
            // not from any check-in data.
            stats.addProperty("checkinsCount", Store.get().social("where_to_eat", str(p, "id")).views);
            JsonArray cats = new JsonArray();
            for (JsonElement c : AppApi.restaurant(p).getAsJsonArray("cuisine_types")) {
                JsonObject cat = new JsonObject();
                cat.addProperty("name", str(c.getAsJsonObject(), "cuisine_type_name"));
                cats.add(cat);
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", "fs" + str(p, "id"));
            o.addProperty("name", str(p, "name"));
            o.add("location", loc);
            o.add("stats", stats);
            o.add("categories", cats);
            venues.add(o);
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("code", 200);
        JsonObject response = new JsonObject();
        response.add("venues", venues);
        JsonObject res = new JsonObject();
        res.add("meta", meta);
        res.add("response", response);
        return HttpResponse.json(res);
    }

    // ---- tracking ----

    /** Records one page-view event (device id, group, report) and answers how many it holds for it. */
    static HttpResponse track(HttpRequest r) {
        String si = r.param("si", "");
        int count = 1;
        synchronized (tracked) {
            for (String[] t : tracked) {
                if (t[2].equals(si)) {
                    count++;
                }
            }
            tracked.add(new String[]{r.param("id", ""), r.param("cg", ""), si});
        }
        return HttpResponse.text(200, "recorded " + si + " (" + count + ")");
    }

    // ---- foodie wheel ----

    /**
     * Restaurants of the cuisine, within location_range km (0 = any), with an average price in the
     * price range (price_id, see price_ranges.json; unknown = any) and a rating of at least
     * rating_min; plus the price range list.
     */
    static HttpResponse foodieWheel(HttpRequest r) {
        Store store = Store.get();
        List<JsonObject> items = store.list("restaurants");
        String cuisine = r.param("cuisine_id", "");
        if (!cuisine.isEmpty()) {
            items = Store.filter(items, "cuisine_ids", cuisine);
        }
        items = Store.byDistance(items, r.doubleParam("latitude", 0), r.doubleParam("longitude", 0),
                "latitude", "longitude", "distance");
        double range = r.doubleParam("location_range", 0);
        JsonObject price = store.find("price_ranges", "price_id", r.param("price_id", ""));
        double min = price == null ? 0 : Store.num(price, "min"), max = price == null ? 0 : Store.num(price, "max");
        double rating = r.doubleParam("rating_min", 0);
        List<JsonObject> hits = new ArrayList<JsonObject>();
        for (JsonObject p : items) {
            double avg = Store.num(p, "average_price");
            double rated = Store.num(AppApi.counters("where_to_eat", str(p, "id"), null), "rating");
            if ((range <= 0 || Store.num(p, "distance") <= range) && avg >= min && (max <= 0 || avg <= max)
                    && (rating <= 0 || rated >= rating)) {
                JsonObject o = new JsonObject();
                o.addProperty("restaurant_id", str(p, "id"));
                o.addProperty("restaurant_name", str(p, "name"));
                o.addProperty("branch_address", str(p, "address"));
                hits.add(o);
            }
        }
        JsonArray prices = new JsonArray();
        for (JsonObject p : store.list("price_ranges")) {
            JsonObject o = new JsonObject();
            o.addProperty("price_id", str(p, "price_id"));
            o.addProperty("price_value", str(p, "price_value"));
            prices.add(o);
        }
        JsonObject res = new JsonObject();
        res.add("data", Store.array(Store.page(hits, r, 10)));
        res.add("price_range", prices);
        return HttpResponse.json(res);
    }
}
