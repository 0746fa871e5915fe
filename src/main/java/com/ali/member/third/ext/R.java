package com.ali.member.third.ext;

public final class R {
    private R() {
    }

    public final static class style {
        public final static int AppBaseTheme = 0x7f0d0005;
        public final static int AppTheme = 0x7f0d0006;

        private style() {
        }
    }
    public final static class string {
        public final static int app_name = 0x7f0c0061;

        private string() {
        }
    }
}
