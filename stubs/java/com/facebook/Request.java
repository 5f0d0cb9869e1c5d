/*
 * Stand-in for the Facebook SDK 3.x Request (com.facebook): only the photo upload the app makes.
 * executeAsync posts the photo as multipart/form-data to https://graph.facebook.com/me/photos on a
 * background thread and hands the answer to the callback on the main thread.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	private static final String GRAPH_URL = "https://graph.facebook.com/";
	private static final String BOUNDARY = "3i2ndDfv2rTHiSisAbouNdArYfORhtTPEefj3q2f";

	private final String graphPath;
	private final Map<String, String> fields = new LinkedHashMap<String, String>();
	private final String fileField;
	private final File file;
	private final Callback callback;

	private Request(Session session, String graphPath, String fileField, File file, Callback callback) {
		this.graphPath = graphPath;
		this.fileField = fileField;
		this.file = file;
		this.callback = callback;
		Session s = session != null ? session : Session.getActiveSession();
		if (s != null && s.getAccessToken() != null) {
			fields.put("access_token", s.getAccessToken());
		}
	}

	public static Request newUploadPhotoRequest(Session session, File file, String caption, String description, Callback callback)
			throws FileNotFoundException {
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		Request request = new Request(session, "me/photos", "source", file, callback);
		if (caption != null) {
			request.fields.put("caption", caption);
		}
		if (description != null) {
			request.fields.put("description", description);
		}
		return request;
	}

	/**
	 * Returns nothing here, unlike the SDK's Request, whose executeAsync returns the
	 * RequestAsyncTask that runs it. The callback still comes on the main thread, as in the SDK.
	 */
	public void executeAsync() {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Response response = execute();
				main.post(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.onCompleted(response);
						}
					}
				});
			}
		}, "FacebookRequest").start();
	}

	private Response execute() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(GRAPH_URL + graphPath).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream out = conn.getOutputStream();
			for (Map.Entry<String, String> field : fields.entrySet()) {
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n"
						+ field.getValue() + "\r\n").getBytes("UTF-8"));
			}
			if (file != null) {
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + file.getName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				copy(new FileInputStream(file), out);
				out.write("\r\n".getBytes("UTF-8"));
			}
			out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			out.close();

			int code = conn.getResponseCode();
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				copy(in, body);
			}
			String text = body.toString("UTF-8");
			JSONObject json = text.length() > 0 ? new JSONObject(text) : new JSONObject();
			JSONObject error = json.optJSONObject("error");
			if (error != null) {
				// Only the message of the Graph "error" object is kept here, or "HTTP" and the
				// status code when it has none. The SDK's FacebookRequestError also keeps the
				// error code, the error type and the HTTP status.
				return new Response(null, new FacebookRequestError(error.optString("message", "HTTP " + code)));
			}
			if (code >= 400) {
				return new Response(null, new FacebookRequestError("HTTP " + code));
			}
			return new Response(new GraphObject(json), null);
		} catch (IOException e) {
			return new Response(null, new FacebookRequestError(String.valueOf(e.getMessage())));
		} catch (JSONException e) {
			return new Response(null, new FacebookRequestError(String.valueOf(e.getMessage())));
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
	}
}
