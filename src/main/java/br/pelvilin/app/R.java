package br.pelvilin.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_stat = 0x7f040015;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0000;
        private string() {}
    }
}
