package sg.peltetia.soshiok_android.networking;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

import sg.peltetia.soshiok_android.R;

/**
 * Returns appropriate message which is to be displayed to the user against the specified error object.
 */
public class VolleyErrorHelper {
	/**
	 * Determines the type of error and returns appropriate message.
	 */
	public static String getMessage(Object error, Context context) {
		// TimeoutError is checked first and gets the server-down message. AuthFailureError is
		// handled as a server problem, not a network one.
		if (error instanceof TimeoutError) {
			return context.getResources().getString(R.string.generic_server_down);
		} else if (isServerProblem(error)) {
			return handleServerError(error, context);
		} else if (isNetworkProblem(error)) {
			return context.getResources().getString(R.string.no_internet);
		}
		// Any other object, including null or a non-Volley type, gets the generic message.
		return context.getResources().getString(R.string.generic_error);
	}

	/**
	 * Determines whether the error is related to network
	 */
	private static boolean isNetworkProblem(Object error) {
		return (error instanceof NetworkError) || (error instanceof NoConnectionError);
	}

	/**
	 * Determines whether the error is related to server
	 */
	private static boolean isServerProblem(Object error) {
		return (error instanceof ServerError) || (error instanceof AuthFailureError);
	}

	/**
	 * Handles the server error, tries to determine whether to show a stock message or to show a message retrieved from the server.
	 */
	private static String handleServerError(Object err, Context context) {
		// The cast holds because only ServerError or AuthFailureError reach here.
		VolleyError error = (VolleyError) err;

		String msg;
		NetworkResponse response = error.networkResponse;

		// Without a response the generic message is shown, not server-down.
		if (response != null) {
			switch (response.statusCode) {
			// These bodies are parsed as a flat JSON object whose "error" string becomes the
			// message, e.g. {"error":"Invalid token"} gives "Invalid token". If the key is missing
			// or parsing fails, the exception message is used instead, and that may be null.
			case 401:
			case 404:
			case 422:
				try {
					Gson gson = new Gson();
					// new String uses the platform default charset, which is UTF-8 on Android.
					Map<String, String> result = gson.fromJson(new String(response.data),
							new TypeToken<Map<String, String>>() {
					}.getType());

					if (result != null && result.containsKey("error")) {
						msg = result.get("error");
					} else {
						msg = error.getMessage();
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg = error.getMessage();
				}
				break;

			// Any other status, e.g. 500, gets the server-down message.
			default:
				msg = context.getResources().getString(R.string.generic_server_down);
				break;
			}
		} else {
			msg = context.getResources().getString(R.string.generic_error);
		}

		return msg;
	}
}
