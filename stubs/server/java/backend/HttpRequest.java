// Stands in for the request side of the app's back-end servers: one parsed HTTP request
// (absolute-form or relative-form target, query string, form/multipart/JSON body).
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class HttpRequest {
    public String method;
    public String host = "";
    public String path = "/";
    public String query = "";
    public final Map<String, String> headers = new LinkedHashMap<String, String>();
    public final Map<String, String> params = new LinkedHashMap<String, String>();
    public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    public JsonElement json;
    public byte[] body = new byte[0];

    /** Reads one request (answering "Expect: 100-continue"); null when the stream ends before a request line. */
    public static HttpRequest read(InputStream in, OutputStream out, String defaultHost) throws IOException {
        String line = readLine(in);
        while (line != null && line.isEmpty()) {
            line = readLine(in);
        }
        if (line == null) {
            return null;
        }
        HttpRequest r = new HttpRequest();
        int first = line.indexOf(' ');
        int last = line.lastIndexOf(' ');
        r.method = line.substring(0, first).toUpperCase(Locale.ROOT);
        String target = last > first ? line.substring(first + 1, last).trim() : line.substring(first + 1).trim();
        for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
            int c = h.indexOf(':');
            if (c > 0) {
                // A repeated header name keeps only its last value. HTTP instead allows repeated
                // fields to be combined into one comma-separated list.
                r.headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
            }
        }
        if (r.method.equals("CONNECT")) {
            r.host = target;
            return r;
        }
        r.setTarget(target, defaultHost);
        if ("100-continue".equalsIgnoreCase(r.headers.get("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        r.readBody(in);
        r.parseBody();
        return r;
    }

    private void setTarget(String target, String defaultHost) {
        String h = headers.containsKey("host") ? headers.get("host") : defaultHost;
        int scheme = target.indexOf("://");
        if (scheme > 0 && scheme < 6) {
            String rest = target.substring(scheme + 3);
            int slash = rest.indexOf('/');
            int q = rest.indexOf('?');
            int end = slash < 0 ? (q < 0 ? rest.length() : q) : (q >= 0 && q < slash ? q : slash);
            h = rest.substring(0, end);
            target = end < rest.length() && rest.charAt(end) == '?' ? "/" + rest.substring(end) : rest.substring(end);
            if (target.isEmpty()) {
                target = "/";
            }
        }
        host = h == null ? "" : stripPort(h.toLowerCase(Locale.ROOT));
        int q = target.indexOf('?');
        path = q < 0 ? target : target.substring(0, q);
        if (q >= 0) {
            query = target.substring(q + 1);
            parseForm(query, params);
        }
    }

    static String stripPort(String h) {
        int c = h.lastIndexOf(':');
        return c > 0 && h.indexOf(']') < c ? h.substring(0, c) : h;
    }

    private void readBody(InputStream in) throws IOException {
        String te = headers.get("transfer-encoding");
        if (te != null && te.toLowerCase(Locale.ROOT).contains("chunked")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                if (size == null) {
                    break;
                }
                int semi = size.indexOf(';');
                int n = Integer.parseInt((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
                if (n == 0) {
                    // Trailer fields after the last chunk are read past and dropped rather than
                    // added to headers.
                    for (String t = readLine(in); t != null && !t.isEmpty(); t = readLine(in)) {
                    }
                    break;
                }
                out.write(readFully(in, n));
                readLine(in);
            }
            body = out.toByteArray();
        } else if (headers.containsKey("content-length")) {
            body = readFully(in, Integer.parseInt(headers.get("content-length").trim()));
        }
    }

    private void parseBody() {
        if (body.length == 0) {
            return;
        }
        String type = headers.containsKey("content-type") ? headers.get("content-type") : "";
        String lower = type.toLowerCase(Locale.ROOT);
        if (lower.startsWith("multipart/form-data")) {
            parseMultipart(type);
        } else if (lower.contains("json") || (body[0] == '{' || body[0] == '[')) {
            try {
                json = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                json = null;
            }
            if (json != null && json.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                    if (e.getValue().isJsonPrimitive()) {
                        params.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            }
        } else {
            parseForm(new String(body, StandardCharsets.ISO_8859_1), params);
        }
    }

    private void parseMultipart(String type) {
        int b = type.indexOf("boundary=");
        if (b < 0) {
            return;
        }
        String boundary = type.substring(b + 9).trim();
        int semi = boundary.indexOf(';');
        if (semi >= 0) {
            boundary = boundary.substring(0, semi);
        }
        boundary = boundary.replace("\"", "");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        int pos = all.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (all.startsWith("--", start)) {
                break;
            }
            int next = all.indexOf(delim, start);
            if (next < 0) {
                break;
            }
            String part = all.substring(start, next);
            if (part.startsWith("\r\n")) {
                part = part.substring(2);
            }
            if (part.endsWith("\r\n")) {
                part = part.substring(0, part.length() - 2);
            }
            int split = part.indexOf("\r\n\r\n");
            if (split >= 0) {
                String head = part.substring(0, split);
                byte[] data = part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1);
                String name = attribute(head, "name");
                if (name != null) {
                    if (attribute(head, "filename") != null
                            || head.toLowerCase(Locale.ROOT).contains("application/octet-stream")) {
                        files.put(name, data);
                    } else {
                        params.put(name, new String(data, StandardCharsets.UTF_8));
                    }
                }
            }
            pos = next;
        }
    }

    private static String attribute(String head, String key) {
        String lower = head.toLowerCase(Locale.ROOT);
        int i = lower.indexOf("; " + key + "=");
        if (i < 0) {
            i = lower.indexOf(";" + key + "=");
            if (i < 0) {
                return null;
            }
            i += key.length() + 2;
        } else {
            i += key.length() + 3;
        }
        if (head.charAt(i) == '"') {
            int end = head.indexOf('"', i + 1);
            return head.substring(i + 1, end);
        }
        int end = i;
        while (end < head.length() && head.charAt(end) != ';' && head.charAt(end) != '\r') {
            end++;
        }
        return head.substring(i, end);
    }

    static void parseForm(String s, Map<String, String> into) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] buf = new byte[n];
        int off = 0;
        while (off < n) {
            int k = in.read(buf, off, n - off);
            if (k < 0) {
                break;
            }
            off += k;
        }
        return buf;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                out.write(c);
            }
        }
        if (c < 0 && out.size() == 0) {
            return null;
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public String param(String name) {
        return params.get(name);
    }

    public String param(String name, String def) {
        String v = params.get(name);
        return v == null ? def : v;
    }

    public int intParam(String name, int def) {
        try {
            return Integer.parseInt(params.get(name).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public double doubleParam(String name, double def) {
        try {
            return Double.parseDouble(params.get(name).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    @Override
    public String toString() {
        return method + " " + host + path + (query.isEmpty() ? "" : "?" + query);
    }
}
