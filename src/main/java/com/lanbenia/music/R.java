package com.lanbenia.music;

public final class R {
    private R() {}
    public static final class drawable { private drawable() {}
        public static int ic_music = 2130968582;
        public static int jester_art = 2130968583;
        public static int jester_launcher = 2130968584;
        public static int jester_mark = 2130968585;
    }
    public static final class color { private color() {}
        public static int launcher_bg = 2130837508;
    }
    public static final class mipmap { private mipmap() {}
        public static int ic_launcher = 2131230720;
    }
    public static final class raw { private raw() {}
        public static int update_signing_public = 2131296256;
    }
    public static final class style { private style() {}
        public static int AppTheme = 2131427328;
    }
    public static final class xml { private xml() {}
        public static int automotive_app_desc = 2131558400;
    }
}
