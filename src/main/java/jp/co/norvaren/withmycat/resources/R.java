package jp.co.norvaren.withmycat.resources;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static final int statusbar_icon=0x7f010002;
    }
}
