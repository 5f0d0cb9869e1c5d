package sg.peltetia.soshiok_android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

import com.androidquery.callback.AbstractAjaxCallback;

/**
 * Test side of the setting that points the app at the back-end replacement (stubs/server): the JVM's
 * http(s).proxyHost/Port are given by the build; AQuery's shared Apache client is given the same proxy.
 */
public final class Backend {

	private Backend() {
	}

	public static void start() {
		backend.BackendServer.ensureStarted();
		String host = System.getProperty("http.proxyHost");
		if (host == null)
			return;
		try {
			DefaultHttpClient client = (DefaultHttpClient) invokeStatic("getClient");
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
					new HttpHost(host, Integer.parseInt(System.getProperty("http.proxyPort"))));
		} catch (Exception e) {
			throw new IllegalStateException("cannot point AQuery at the back-end", e);
		}
	}

	private static Object invokeStatic(String name) throws Exception {
		java.lang.reflect.Method m = AbstractAjaxCallback.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(null);
	}

	/** Runs the main looper until the condition holds (network answers arrive on other threads). */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
