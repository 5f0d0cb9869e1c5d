// Stands in for the Makan Kaki ("Invy") meal-invite server (http://api.makankaki.example/api/v1/):
// accounts with activation codes, invites with their recipients, proposed dates (and who confirmed
// them) and messages. Seed data: data/mmk_*.json; resources are named by URIs "/api/v1/<kind>/<id>/",
// and the caller names itself by its user URI (parameter "user").
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import static backend.BackendServer.on;
import static backend.Store.str;

public class MakanKakiApi {
    static final String HOST = "api.makankaki.example";
    private static final String V1 = "/api/v1/";

    static void register() {
        on("GET", HOST, V1 + "user", MakanKakiApi::findUser);
        on("POST", HOST, V1 + "user", MakanKakiApi::createUser);
        on("POST", HOST, V1 + "user/signin", MakanKakiApi::signIn);
        on("POST", HOST, V1 + "user/activation_code", MakanKakiApi::newCode);
        on("GET", HOST, V1 + "invite", MakanKakiApi::invites);
        on("POST", HOST, V1 + "invite", MakanKakiApi::createInvite);
        on("PUT", HOST, V1 + "invite/*", MakanKakiApi::updateInvite);
        on("DELETE", HOST, V1 + "invite/*", MakanKakiApi::deleteInvite);
        on("POST", HOST, V1 + "recipient", MakanKakiApi::addRecipient);
        on("DELETE", HOST, V1 + "recipient/*", r -> delete(r, "mmk_recipients"));
        on("GET", HOST, V1 + "date/*", MakanKakiApi::date);
        on("POST", HOST, V1 + "date", MakanKakiApi::addDate);
        on("DELETE", HOST, V1 + "date/*", r -> delete(r, "mmk_dates"));
        on("POST", HOST, V1 + "confirmation", MakanKakiApi::confirm);
        on("POST", HOST, V1 + "cant_make", MakanKakiApi::cantMake);
        on("GET", HOST, V1 + "message", MakanKakiApi::messages);
        on("POST", HOST, V1 + "message", MakanKakiApi::addMessage);
    }

    static Store store() {
        return Store.get();
    }

    static String uri(String kind, String id) {
        return V1 + kind + "/" + id + "/";
    }

    /** The id at the end of a resource URI ("/api/v1/invite/12/" gives "12"). */
    static String idOf(String uri) {
        if (uri == null) {
            return null;
        }
        String u = uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
        return u.substring(u.lastIndexOf('/') + 1);
    }

    static JsonObject byUri(String kind, String uri) {
        return store().find(kind, "id", idOf(uri));
    }

    static JsonObject caller(HttpRequest r) {
        return byUri("mmk_users", r.param("user"));
    }

    static JsonObject userByEmail(String email) {
        for (JsonObject u : store().list("mmk_users")) {
            if (str(u, "email").equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    static String fullName(JsonObject u) {
        return (str(u, "first_name") + " " + str(u, "last_name")).trim();
    }

    static List<JsonObject> of(String kind, String inviteId) {
        return Store.filter(store().list(kind), "invite", inviteId);
    }

    static JsonObject envelope(List<JsonObject> all, HttpRequest r) {
        int limit = r.intParam("limit", 20);
        int offset = Math.max(0, r.intParam("offset", 0));
        List<JsonObject> page = all.subList(Math.min(offset, all.size()), Math.min(all.size(), offset + limit));
        JsonObject meta = new JsonObject();
        meta.addProperty("limit", limit);
        meta.addProperty("offset", offset);
        meta.addProperty("total_count", all.size());
        JsonObject o = new JsonObject();
        o.add("meta", meta);
        o.add("objects", Store.array(page));
        return o;
    }

    // ---- answers

    static JsonObject userJson(JsonObject u) {
        JsonObject o = new JsonObject();
        o.addProperty("resource_uri", uri("user", str(u, "id")));
        o.addProperty("email", str(u, "email"));
        o.addProperty("first_name", str(u, "first_name"));
        o.addProperty("last_name", str(u, "last_name"));
        o.addProperty("usual_name", fullName(u));
        o.addProperty("is_active", u.has("is_active") && u.get("is_active").getAsBoolean());
        return o;
    }

    /** A recipient; its user is the account with its e-mail, if there is one. */
    static JsonObject recipientJson(JsonObject rc) {
        JsonObject u = userByEmail(str(rc, "email"));
        JsonObject o = new JsonObject();
        o.addProperty("resource_uri", uri("recipient", str(rc, "id")));
        if (u == null) {
            o.add("user", JsonNull.INSTANCE);
        } else {
            o.addProperty("user", uri("user", str(u, "id")));
        }
        o.addProperty("email", str(rc, "email"));
        o.addProperty("usual_name", u == null ? str(rc, "email") : fullName(u));
        return o;
    }

    static JsonObject dateJson(JsonObject d) {
        JsonObject o = new JsonObject();
        o.addProperty("resource_uri", uri("date", str(d, "id")));
        o.addProperty("invite", uri("invite", str(d, "invite")));
        o.addProperty("starts_at", str(d, "starts_at"));
        JsonArray c = new JsonArray();
        for (String rid : confirmations(d)) {
            c.add(new JsonPrimitive(uri("recipient", rid)));
        }
        o.add("confirmations", c);
        return o;
    }

    static List<String> confirmations(JsonObject d) {
        List<String> ids = new ArrayList<String>();
        if (d.has("confirmations")) {
            for (JsonElement e : d.getAsJsonArray("confirmations")) {
                ids.add(e.getAsString());
            }
        }
        return ids;
    }

    static void setConfirmations(JsonObject d, List<String> ids) {
        JsonArray a = new JsonArray();
        for (String id : ids) {
            a.add(new JsonPrimitive(id));
        }
        d.add("confirmations", a);
    }

    /** An invite with its dates, recipients and the recipients who answered (confirmed a date or can't make it). */
    static JsonObject inviteJson(JsonObject inv) {
        String id = str(inv, "id");
        JsonObject o = new JsonObject();
        o.addProperty("resource_uri", uri("invite", id));
        o.addProperty("subject", str(inv, "subject"));
        o.addProperty("location", str(inv, "location"));
        o.addProperty("extra_information", str(inv, "extra_information"));
        o.addProperty("sender", uri("user", str(inv, "sender")));
        o.addProperty("duration", (int) Store.num(inv, "duration"));
        o.addProperty("created_at", str(inv, "created_at"));
        List<String> answered = new ArrayList<String>();
        JsonArray dates = new JsonArray();
        for (JsonObject d : Store.sortBy(of("mmk_dates", id), "starts_at", false)) {
            dates.add(new JsonPrimitive(uri("date", str(d, "id"))));
            for (String rid : confirmations(d)) {
                if (!answered.contains(rid)) {
                    answered.add(rid);
                }
            }
        }
        JsonArray recipients = new JsonArray();
        JsonArray details = new JsonArray();
        JsonArray responses = new JsonArray();
        for (JsonObject rc : of("mmk_recipients", id)) {
            String rid = str(rc, "id");
            recipients.add(new JsonPrimitive(uri("recipient", rid)));
            details.add(recipientJson(rc));
            if (answered.contains(rid) || rc.has("cant_make")) {
                responses.add(new JsonPrimitive(uri("recipient", rid)));
            }
        }
        o.add("dates", dates);
        o.add("recipients", recipients);
        o.add("recipient_details", details);
        o.add("responses", responses);
        return o;
    }

    static JsonObject messageJson(JsonObject m) {
        JsonObject o = new JsonObject();
        o.addProperty("resource_uri", uri("message", str(m, "id")));
        o.addProperty("body", str(m, "body"));
        o.addProperty("created_at", str(m, "created_at"));
        o.add("recipient", recipientJson(store().find("mmk_recipients", "id", str(m, "recipient"))));
        return o;
    }

    /** The caller's recipient row on the invite, or null. */
    static JsonObject recipientOf(JsonObject user, String inviteId) {
        if (user == null) {
            return null;
        }
        for (JsonObject rc : of("mmk_recipients", inviteId)) {
            if (str(rc, "email").equalsIgnoreCase(str(user, "email"))) {
                return rc;
            }
        }
        return null;
    }

    static HttpResponse ok() {
        return HttpResponse.status("success", null, null);
    }

    // ---- accounts

    static HttpResponse findUser(HttpRequest r) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        JsonObject u = userByEmail(r.param("email", ""));
        if (u != null) {
            found.add(userJson(u));
        }
        return HttpResponse.json(envelope(found, r));
    }

    static String newCode() {
        return String.valueOf(100000 + (int) (Math.random() * 900000));
    }

    /** Keeps the activation mail the real server would send. */
    static void mail(JsonObject u) {
        JsonObject m = new JsonObject();
        m.addProperty("to", str(u, "email"));
        m.addProperty("activation_code", str(u, "activation_code"));
        m.addProperty("created_at", Store.now());
        // Nothing is actually mailed: the record only joins the store's mmk_outbox list, so a new
        // activation code can be read only from there.
        store().list("mmk_outbox").add(m);
    }

    static HttpResponse createUser(HttpRequest r) {
        String email = r.param("email", "").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return HttpResponse.error(422, "Please enter a valid email address");
        }
        if (userByEmail(email) != null) {
            return HttpResponse.error(422, "This email address is already registered");
        }
        JsonObject u = new JsonObject();
        u.addProperty("id", store().newId());
        u.addProperty("email", email);
        u.addProperty("first_name", r.param("first_name", "").trim());
        u.addProperty("last_name", r.param("last_name", "").trim());
        u.addProperty("activation_code", newCode());
        u.addProperty("is_active", false);
        store().list("mmk_users").add(u);
        mail(u);
        return HttpResponse.json(userJson(u));
    }

    /** Signs in with the e-mail and the activation code, which activates the account. */
    static HttpResponse signIn(HttpRequest r) {
        JsonObject u = userByEmail(r.param("email", ""));
        if (u == null || !str(u, "activation_code").equals(r.param("activation_code", "").trim())) {
            return HttpResponse.error(401, "Wrong email address or activation code");
        }
        u.addProperty("is_active", true);
        return HttpResponse.json(userJson(u));
    }

    static HttpResponse newCode(HttpRequest r) {
        JsonObject u = userByEmail(r.param("email", ""));
        if (u == null) {
            return HttpResponse.error(404, "There is no account with this email address");
        }
        u.addProperty("activation_code", newCode());
        mail(u);
        return ok();
    }

    // ---- invites

    /** The caller's invites (sent or received), newest first. */
    static HttpResponse invites(HttpRequest r) {
        JsonObject u = caller(r);
        if (u == null) {
            return HttpResponse.error(401, "Please sign in");
        }
        List<JsonObject> mine = new ArrayList<JsonObject>();
        for (JsonObject inv : Store.sortBy(store().list("mmk_invites"), "created_at", true)) {
            if (str(inv, "sender").equals(str(u, "id")) || recipientOf(u, str(inv, "id")) != null) {
                mine.add(inviteJson(inv));
            }
        }
        return HttpResponse.json(envelope(mine, r));
    }

    static void setFields(JsonObject inv, HttpRequest r) {
        for (String k : new String[]{"subject", "location", "extra_information", "timezone"}) {
            if (r.param(k) != null) {
                inv.addProperty(k, r.param(k));
            }
        }
        if (r.param("duration") != null) {
            inv.addProperty("duration", r.intParam("duration", 0));
        }
    }

    /** A new invite from the caller, who is its first recipient. */
    static HttpResponse createInvite(HttpRequest r) {
        JsonObject u = caller(r);
        if (u == null) {
            return HttpResponse.error(401, "Please sign in");
        }
        JsonObject inv = new JsonObject();
        String id = store().newId();
        inv.addProperty("id", id);
        inv.addProperty("sender", str(u, "id"));
        inv.addProperty("created_at", Store.now());
        setFields(inv, r);
        store().list("mmk_invites").add(inv);
        recipient(id, str(u, "email"));
        return HttpResponse.json(inviteJson(inv));
    }

    static JsonObject sentBy(HttpRequest r) {
        JsonObject inv = store().find("mmk_invites", "id", BackendServer.lastSegment(r));
        JsonObject u = caller(r);
        return inv == null || u == null || !str(inv, "sender").equals(str(u, "id")) ? null : inv;
    }

    static HttpResponse updateInvite(HttpRequest r) {
        JsonObject inv = sentBy(r);
        if (inv == null) {
            return HttpResponse.error(404, "No such invite of yours");
        }
        setFields(inv, r);
        return HttpResponse.json(inviteJson(inv));
    }

    /** The sender deletes the invite; a recipient leaves it. */
    static HttpResponse deleteInvite(HttpRequest r) {
        String id = BackendServer.lastSegment(r);
        JsonObject inv = sentBy(r);
        if (inv != null) {
            store().list("mmk_invites").remove(inv);
            for (String kind : new String[]{"mmk_recipients", "mmk_dates", "mmk_messages"}) {
                store().list(kind).removeAll(of(kind, id));
            }
            return ok();
        }
        JsonObject rc = recipientOf(caller(r), id);
        if (rc == null) {
            return HttpResponse.error(404, "No such invite of yours");
        }
        store().list("mmk_recipients").remove(rc);
        return ok();
    }

    static JsonObject recipient(String inviteId, String email) {
        JsonObject rc = new JsonObject();
        rc.addProperty("id", store().newId());
        rc.addProperty("invite", inviteId);
        rc.addProperty("email", email.trim());
        store().list("mmk_recipients").add(rc);
        return rc;
    }

    static HttpResponse addRecipient(HttpRequest r) {
        JsonObject inv = byUri("mmk_invites", r.param("invite"));
        String email = r.param("email", "").trim();
        if (inv == null || email.isEmpty()) {
            return HttpResponse.error(422, "An invite and an email address are needed");
        }
        for (JsonObject rc : of("mmk_recipients", str(inv, "id"))) {
            if (str(rc, "email").equalsIgnoreCase(email)) {
                return HttpResponse.json(recipientJson(rc));
            }
        }
        return HttpResponse.json(recipientJson(recipient(str(inv, "id"), email)));
    }

    /** Deletes a recipient (with its confirmations and messages) or a date. */
    static HttpResponse delete(HttpRequest r, String kind) {
        String id = BackendServer.lastSegment(r);
        JsonObject o = store().find(kind, "id", id);
        if (o == null) {
            return HttpResponse.error(404, "Not found");
        }
        store().list(kind).remove(o);
        store().list("mmk_messages").removeAll(Store.filter(store().list("mmk_messages"), "recipient", id));
        for (JsonObject d : of("mmk_dates", str(o, "invite"))) {
            List<String> c = confirmations(d);
            if (c.remove(id)) {
                setConfirmations(d, c);
            }
        }
        return ok();
    }

    // ---- dates

    static HttpResponse date(HttpRequest r) {
        JsonObject d = store().find("mmk_dates", "id", BackendServer.lastSegment(r));
        return d == null ? HttpResponse.error(404, "Not found") : HttpResponse.json(dateJson(d));
    }

    static HttpResponse addDate(HttpRequest r) {
        JsonObject inv = byUri("mmk_invites", r.param("invite"));
        String startsAt = r.param("starts_at", "");
        if (inv == null || !startsAt.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d")) {
            return HttpResponse.error(422, "An invite and a start time (yyyy-MM-ddTHH:mm:ss) are needed");
        }
        JsonObject d = new JsonObject();
        d.addProperty("id", store().newId());
        d.addProperty("invite", str(inv, "id"));
        d.addProperty("starts_at", startsAt);
        d.add("confirmations", new JsonArray());
        store().list("mmk_dates").add(d);
        return HttpResponse.json(dateJson(d));
    }

    /** The caller says yes (confirm=true) or no to one date; either way they have answered. */
    static HttpResponse confirm(HttpRequest r) {
        JsonObject d = byUri("mmk_dates", r.param("date"));
        JsonObject rc = d == null ? null : recipientOf(caller(r), str(d, "invite"));
        if (rc == null) {
            return HttpResponse.error(404, "No such date on your invites");
        }
        List<String> c = confirmations(d);
        c.remove(str(rc, "id"));
        if (Boolean.parseBoolean(r.param("confirm", "false"))) {
            c.add(str(rc, "id"));
            rc.remove("cant_make");
        }
        setConfirmations(d, c);
        return HttpResponse.json(dateJson(d));
    }

    /** The caller can make none of the invite's dates. */
    static HttpResponse cantMake(HttpRequest r) {
        JsonObject inv = byUri("mmk_invites", r.param("invite"));
        JsonObject rc = inv == null ? null : recipientOf(caller(r), str(inv, "id"));
        if (rc == null) {
            return HttpResponse.error(404, "No such invite of yours");
        }
        rc.addProperty("cant_make", true);
        for (JsonObject d : of("mmk_dates", str(inv, "id"))) {
            List<String> c = confirmations(d);
            c.remove(str(rc, "id"));
            setConfirmations(d, c);
        }
        return HttpResponse.json(inviteJson(inv));
    }

    // ---- messages

    static HttpResponse messages(HttpRequest r) {
        JsonObject inv = byUri("mmk_invites", r.param("invite"));
        List<JsonObject> out = new ArrayList<JsonObject>();
        if (inv != null) {
            for (JsonObject m : Store.sortBy(of("mmk_messages", str(inv, "id")), "created_at", false)) {
                out.add(messageJson(m));
            }
        }
        return HttpResponse.json(envelope(out, r));
    }

    static HttpResponse addMessage(HttpRequest r) {
        JsonObject inv = byUri("mmk_invites", r.param("invite"));
        JsonObject rc = inv == null ? null : recipientOf(caller(r), str(inv, "id"));
        if (rc == null) {
            return HttpResponse.error(404, "No such invite of yours");
        }
        JsonObject m = new JsonObject();
        m.addProperty("id", store().newId());
        m.addProperty("invite", str(inv, "id"));
        m.addProperty("recipient", str(rc, "id"));
        m.addProperty("body", r.param("body", ""));
        m.addProperty("created_at", Store.now());
        store().list("mmk_messages").add(m);
        return HttpResponse.json(messageJson(m));
    }
}
