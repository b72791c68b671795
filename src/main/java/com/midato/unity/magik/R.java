package com.midato.unity.magik;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }
    }

    public static final class mipmap {
        private mipmap() {
        }
    }
}
