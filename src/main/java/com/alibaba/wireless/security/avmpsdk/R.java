package com.alibaba.wireless.security.avmpsdk;

public final class R {

    private R() {

    }

    public final static class string {

        public final static int app_name = 2131492961;

        private string() {

        }

    }
}
