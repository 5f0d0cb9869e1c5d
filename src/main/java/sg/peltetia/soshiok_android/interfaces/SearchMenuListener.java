/*
 * Callbacks for opening, cancelling and submitting a search, each returning a boolean.
 */
package sg.peltetia.soshiok_android.interfaces;

public interface SearchMenuListener {
    boolean onSearchOpen();
    boolean onSearchCancel();
    boolean onQuerySubmit(String query);
}
