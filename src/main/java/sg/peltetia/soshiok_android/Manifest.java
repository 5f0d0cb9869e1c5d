/*
 * Exposes the package-scoped C2D message permission name as a compile-time constant.
 */
package sg.peltetia.soshiok_android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="sg.peltetia.soshiok_android.permission.C2D_MESSAGE";
    }
}
