package com.garsarex.chipsedittextlibrary;

public final class R {
    public static final class drawable {
        public static final int android = 2130837625;
        public static final int chips_edittext_gb = 2130837855;
        public static final int ic_launcher = 2130837959;
    }
    public static final class id {
        public static final int edtTxt1 = 2131427508;
        public static final int imageView1 = 2131427506;
        public static final int textView1 = 2131427507;
    }
    public static final class layout {
        public static final int chips_adapter = 2130903088;
        public static final int chips_edittext = 2130903089;
    }
    public static final class string {
        public static final int app_name = 2131492870;
    }
    public static final class style {
        public static final int AppBaseTheme = 2131361799;
        public static final int AppTheme = 2131361800;
    }
}
