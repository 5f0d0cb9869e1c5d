/*
 * Callback pair that reports whether a share attempt succeeded or failed.
 */
package sg.peltetia.soshiok_android.interfaces;

public interface ShareHandle {
	void onShareSuccessful();
	void onShareFailed();
}
