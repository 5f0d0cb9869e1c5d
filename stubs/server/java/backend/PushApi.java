// Stands in for the push service's rich-message inbox that the Urban Airship stand-in
// (stubs/java/com/urbanairship) reads and changes: the messages of data/push_messages.json, with the
// read flags and deletions the app posts kept for the life of the process.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static backend.BackendServer.on;
import static backend.Store.str;

public class PushApi {

    static void register() {
        on("GET", AppApi.APP, "/push/messages", PushApi::messages);
        on("POST", AppApi.APP, "/push/messages/read", r -> update(r, "read"));
        on("POST", AppApi.APP, "/push/messages/unread", r -> update(r, "unread"));
        on("POST", AppApi.APP, "/push/messages/delete", r -> update(r, "delete"));
    }

    static List<JsonObject> inbox() {
        return Store.get().list("push_messages");
    }

    /** The messages, newest first. */
    static HttpResponse messages(HttpRequest r) {
        return HttpResponse.json(Store.array(Store.sortBy(inbox(), "sent_date", true)));
    }

    static HttpResponse update(HttpRequest r, String action) {
        if (r.json == null || !r.json.isJsonObject() || !r.json.getAsJsonObject().has("message_ids")
                || !r.json.getAsJsonObject().get("message_ids").isJsonArray()) {
            return HttpResponse.error(422, "message_ids is required");
        }
        List<String> ids = new ArrayList<String>();
        for (JsonElement e : r.json.getAsJsonObject().getAsJsonArray("message_ids")) {
            ids.add(e.getAsString());
        }
        int changed = 0;
        for (Iterator<JsonObject> it = inbox().iterator(); it.hasNext();) {
            JsonObject m = it.next();
            if (ids.contains(str(m, "message_id"))) {
                if (action.equals("delete")) {
                    it.remove();
                } else {
                    m.addProperty("unread", action.equals("unread"));
                }
                changed++;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        o.addProperty("count", changed);
        return HttpResponse.json(o);
    }
}
