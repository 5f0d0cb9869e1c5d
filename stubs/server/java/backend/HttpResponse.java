// Stands in for the answers of the app's back-end servers: status, type and body of one reply.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class HttpResponse {
    public final int status;
    public final String contentType;
    public final byte[] body;

    public HttpResponse(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public static HttpResponse json(JsonElement e) {
        return json(200, e);
    }

    public static HttpResponse json(int status, JsonElement e) {
        return new HttpResponse(status, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static HttpResponse text(int status, String s) {
        return new HttpResponse(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    /** The {"error": ...} body that VolleyErrorHelper shows for 401/404/422. */
    public static HttpResponse error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return json(status, o);
    }

    /** A {"status": ..., key: value} reply. */
    public static HttpResponse status(String status, String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        if (key != null) {
            o.addProperty(key, value);
        }
        return json(o);
    }

    public void write(OutputStream out) throws IOException {
        String head = "HTTP/1.1 " + status + " " + reason(status) + "\r\n"
                + "Content-Type: " + contentType + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 422: return "Unprocessable Entity";
            // Statuses not listed here, such as the 500 that dispatch sends when a handler throws
            // and the 502 for a missing key store, get the phrase "Status" instead of the standard
            // one (500 is "Internal Server Error").
            default: return "Status";
        }
    }
}
