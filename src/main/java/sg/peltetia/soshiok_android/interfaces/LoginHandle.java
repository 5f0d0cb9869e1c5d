/*
 * Callback pair that reports whether a login attempt succeeded or failed.
 */
package sg.peltetia.soshiok_android.interfaces;

public interface LoginHandle {
    void onLoginSuccess();
    void onLoginFailed();
}
