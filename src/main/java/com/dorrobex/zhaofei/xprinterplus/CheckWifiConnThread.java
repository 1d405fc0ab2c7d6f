package com.dorrobex.zhaofei.xprinterplus;

import android.os.Handler;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Checks every few seconds whether the Wi-Fi printer's address answers, and posts
 * WIFI_CONNECT_SUCCESS or WIFI_CONNECT_FAIL to the handler after each check.
 */
public class CheckWifiConnThread extends Thread {

    public static final int WIFI_CONNECT_SUCCESS = 161;
    public static final int WIFI_CONNECT_FAIL = 162;
    private static final int INTERVAL = 3000;
    private static final int TIMEOUT = 2000;

    private final String ip;
    private final Handler handler;
    private volatile boolean isRun = true;

    public CheckWifiConnThread(String ip, Handler handler) {
        super("CheckWifiConnThread");
        this.ip = ip;
        this.handler = handler;
        setDaemon(true);
    }

    @Override
    public void run() {
        while (isRun) {
            boolean reachable;
            try {
                reachable = InetAddress.getByName(ip).isReachable(TIMEOUT);
            } catch (IOException e) {
                reachable = false;
            }
            if (!isRun) {
                break;
            }
            handler.obtainMessage(reachable ? WIFI_CONNECT_SUCCESS : WIFI_CONNECT_FAIL).sendToTarget();
            try {
                Thread.sleep(INTERVAL);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    public void cancel() {
        isRun = false;
        interrupt();
    }
}
