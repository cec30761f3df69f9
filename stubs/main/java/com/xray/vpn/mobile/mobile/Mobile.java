// Stand-in for the Xray core library (a native library built from Go, not to be had here).
// It runs no proxy and opens no connection: it keeps what it was handed so a run can print it.
package com.xray.vpn.mobile.mobile;

public final class Mobile {
    public static volatile String assetDir;
    public static volatile String assetUrl;
    public static volatile String config;
    public static volatile int fd = -1;
    public static volatile boolean running;

    private Mobile() {
    }

    public static void setAssetDir(String dir) {
        assetDir = dir;
    }

    public static void ensureAssets(String dir, String url) throws Exception {
        assetDir = dir;
        assetUrl = url;
    }

    public static void startXrayWithFd(String xrayConfig, int tunFd) throws Exception {
        config = xrayConfig;
        fd = tunFd;
        running = true;
    }

    public static void stopXray() {
        running = false;
    }
}
