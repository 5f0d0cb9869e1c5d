package sg.peltetia.soshiok_android.base;

/**
 * Raised when a server answer cannot be read, or when the answer is an error.
 */
public class SoshiokException extends Exception {

    private static final long serialVersionUID = 1L;

    public SoshiokException(String message) {
        super(message);
    }
}
