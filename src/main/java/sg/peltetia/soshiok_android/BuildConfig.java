package sg.peltetia.soshiok_android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
