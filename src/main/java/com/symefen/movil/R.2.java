package com.symefen.movil;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int fondo = 0x7f020000;
        public static int oro = 0x7f020003;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_fondo = 0x7f040000;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f090000;
    }
    public static final class style {
        private style() {}
        public static int Tema = 0x7f0a0000;
    }
}
