package uk.co.senab.photoview;

public final class R {

    public final static class string {

        public static final int app_name = 0x7f0c0006;

    }

    public final static class layout {

        public static final int main = 0x7f030077;

    }

}
