/*
 * Looks up a SAC device's name on a background thread. It joins the device's open access point,
 * binds the process to it, pings the configuration host up to twice and fetches the name over
 * HTTP. The result goes to the QueryCallback as onResult(true, name) or onResult(false, null).
 * Like the configure pass, it serializes on the manager's lock and checks manager.cancelQuery
 * between steps. Its finally block always unbinds and tries to restore the previous network.
 */
package com.fennolor.libs.devicemanager.wifi.ls9;

import static com.fennolor.libs.devicemanager.logging.DeviceLog.logErrorIf;
import static com.fennolor.libs.devicemanager.wifi.ls9.SacDevManager.DEBUG;
import static com.fennolor.libs.devicemanager.wifi.ls9.SacDevManager.TAG;
import static com.fennolor.libs.devicemanager.wifi.ls9.SacDevManager.bindProcessToWifi;
import static com.fennolor.libs.devicemanager.wifi.ls9.SacDevManager.confHost;
import static com.fennolor.libs.devicemanager.wifi.ls9.SacDevManager.fetchDeviceName;
import static com.fennolor.libs.devicemanager.wifi.ls9.SacDevManager.ping;

import android.net.wifi.WifiInfo;

final class QueryRunnable implements Runnable {
    final SacDevManager manager;
    final SacDevManager.QueryCallback callback;
    final SACDev dev;

    QueryRunnable(SacDevManager manager, SacDevManager.QueryCallback callback, SACDev dev) {
        this.manager = manager;
        this.callback = callback;
        this.dev = dev;
    }

    @Override
    public final void run(){
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        boolean succeed = false;

        // Scanning is paused and onStart is called before taking the lock, so both happen even
        // while a configuration pass still holds it and this thread waits.
        manager.scanEnabled = false;
        callback.onStart();

        // Connect the device's AP
        synchronized (manager.lock) {
            String devName = null;

            // Saved so the finally block can rejoin the network that was active before the query.
            final WifiInfo last = manager.wifiManager.getConnectionInfo();
            try {
                if (!manager.cancelQuery) {
                    int netId = manager.connectToSsid(dev.getUpCaseName(), "OPEN", "");
                    if (-1 == netId){
                        logErrorIf(DEBUG, TAG, "queryWiFiDevName> Failed to connect to SAC device's AP, quit...");
                    } else {
                        if (!manager.cancelQuery) {
                            // route this process's traffic over the SAC device's Wi-Fi network
                            bindProcessToWifi(manager.context, true);

                            boolean reachable = false;
                            // Same two-try loop as the configure pass, but it only records
                            // reachability; the name fetch runs after the loop. A cancel seen
                            // during the 200 ms pause leaves reachable false.
                            for (int i = 0; i < 2; i++) {
                                if (ping(confHost())) {
                                    reachable = true;
                                    break;
                                } else if (i + 1 >= 2) {
                                    logErrorIf(DEBUG, TAG,
                                               "queryWiFiDevName> Failed to ping SAC configuration IP after: 2 tries...");
                                    break;
                                }
                                Thread.sleep(200L);
                                if (manager.cancelQuery) {
                                    logErrorIf(DEBUG, TAG, "queryWiFiDevName> cancel requested, finishing thread...");
                                    break;
                                }
                            }
                            if (reachable) {
                                if (!manager.cancelQuery) {
                                    // readStream yields null when reading breaks off, so a partly
                                    // read body also counts as a failed lookup.
                                    devName = fetchDeviceName();
                                    if (null == devName) {
                                        logErrorIf(DEBUG, TAG, "queryWiFiDevName> Failed to get SAC device's Wifi device name, quit...");
                                    }
                                } else {logErrorIf(DEBUG, TAG, "queryWiFiDevName> cancel requested, finishing thread...");}
                            }
                        } else {
                            logErrorIf(DEBUG, TAG, "queryWiFiDevName> cancel requested, finishing thread...");
                        }
                    }
                } else {
                    logErrorIf(DEBUG, TAG, "queryWiFiDevName> cancel requested, finishing thread...");
                }
            } catch (Exception e){
                logErrorIf(DEBUG, TAG, "queryWiFiDevName> Exception: ");
                e.printStackTrace();
            } finally {
                // release the process binding to the Wi-Fi network
                bindProcessToWifi(manager.context, false);

                if (!manager.reconnectSsid(last.getSSID())) {
                    logErrorIf(DEBUG, TAG, "queryWiFiDevName> Failed to reconnect back to previous SSID: " + last.getSSID());
                }

                // Success means only that a name was read; a failed reconnect to the previous SSID
                // is logged but does not change the result.
                succeed = (null != devName);
                callback.onResult(succeed, succeed ? devName : null);

                // Unlike the configure pass, no new scan is started here; only scanEnabled is
                // restored, so later scan broadcasts are processed again.
                manager.queryThread = null;

                manager.scanEnabled = true;
            }
        }
    }
}
