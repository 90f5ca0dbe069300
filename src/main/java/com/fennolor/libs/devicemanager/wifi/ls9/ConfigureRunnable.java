/*
 * Runs one full configuration pass for a SAC device on a background thread. It joins the device's
 * open access point, binds the process to that Wi-Fi network and pings the configuration host. It
 * then reads the device's name over HTTP and posts the home network's SSID, security and
 * passphrase back to the device. Progress goes out through the listener's state callbacks, and
 * onStart and onEnd bracket the pass. The pass holds the manager's lock and checks
 * manager.cancelConnect between steps, so cancelConfigure can stop it early. The finally block
 * always returns the phone to its previous network and turns scanning back on.
 */
package com.fennolor.libs.devicemanager.wifi.ls9;

import static com.fennolor.libs.devicemanager.logging.DeviceLog.logErrorIf;
import static com.fennolor.libs.devicemanager.wifi.ls9.SacDevManager.DEBUG;
import static com.fennolor.libs.devicemanager.wifi.ls9.SacDevManager.TAG;
import static com.fennolor.libs.devicemanager.wifi.ls9.SacDevManager.bindProcessToWifi;
import static com.fennolor.libs.devicemanager.wifi.ls9.SacDevManager.confAddress;
import static com.fennolor.libs.devicemanager.wifi.ls9.SacDevManager.confHost;
import static com.fennolor.libs.devicemanager.wifi.ls9.SacDevManager.fetchDeviceName;
import static com.fennolor.libs.devicemanager.wifi.ls9.SacDevManager.ping;
import static com.fennolor.libs.devicemanager.wifi.ls9.SacDevManager.postConfig;

import android.net.wifi.WifiInfo;

import java.net.URL;

final class ConfigureRunnable implements Runnable {
    final SacDevManager manager;
    final WiFiDevManager.IConfigureSACListener listener;
    final SACDev dev;
    final String ssid;
    final String security;
    final String passphrase;
    /**
     * security is capabilities-style text that is reduced to the device's own security names
     * before posting; deviceName may be null.
     */
    final String deviceName;

    ConfigureRunnable(SacDevManager manager, WiFiDevManager.IConfigureSACListener listener, SACDev dev, String ssid, String security, String passphrase, String deviceName){
        this.manager = manager;
        this.listener = listener;
        this.dev = dev;
        this.ssid = ssid;
        this.security = security;
        this.passphrase = passphrase;
        this.deviceName = deviceName;
    }

    @Override
    public final void run(){
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // Holding manager.lock for the whole pass keeps it from overlapping a QueryRunnable, which
        // takes the same lock. Turning scanEnabled off makes the scan receiver ignore results seen
        // while the phone hops between access points.
        synchronized (manager.lock) {
            manager.scanEnabled = false;

            listener.onStart();
            // Captured before any switching so the finally block can rejoin this network by its
            // SSID.
            final WifiInfo last = manager.wifiManager.getConnectionInfo();
            boolean testSucceed = false;
            try {
                if (!manager.cancelConnect) {
                    listener.onStateChanged(WiFiDevManager.ConfigurationState.CONNECTING_TO_SAC_AP, null);
                    // The device's AP is joined as an open network: securityOf finds neither WEP
                    // nor PSK in "OPEN", so connectToSsid takes its Open branch. -1 means the
                    // network could not be added or no matching connect broadcast came within 10
                    // s.
                    int netId = manager.connectToSsid(dev.getUpCaseName(), "OPEN", "");
                    if (-1 == netId) {
                        logErrorIf(DEBUG, TAG, "configureSACDevice> Failed to connect to SAC device's AP, quit...");
                    } else {
                        if (!manager.cancelConnect) {
                            // route this process's traffic over the SAC device's Wi-Fi network
                            bindProcessToWifi(manager.context, true);

                            listener.onStateChanged(WiFiDevManager.ConfigurationState.PINGING_CONF_IP, null);
                            // Two tries. If the first ping fails (i = 0, i + 1 = 1), it sleeps 200
                            // ms and checks for cancel; if the second fails too (i + 1 = 2), it
                            // logs and breaks. A successful ping runs the whole fetch and post
                            // inside the loop and then breaks, so it never pings again after
                            // success.
                            for (int i = 0; i < 2; i++) {
                                if (ping(confHost())) {
                                    if (!manager.cancelConnect) {
                                        listener.onStateChanged(WiFiDevManager.ConfigurationState.GETTING_WIFI_DEVICE_NAME, null);
                                        // The name read here is what postConfig sends as its
                                        // "data" field.
                                        String wifiDevName = fetchDeviceName();
                                        if (wifiDevName == null) {
                                            logErrorIf(DEBUG, TAG, "configureSACDevice> Failed to get SAC device's device name, quit...");
                                        } else {
                                            listener.onStateChanged(WiFiDevManager.ConfigurationState.WIFI_DEVICE_NAME_UPDATE, wifiDevName);
                                            if (!manager.cancelConnect) {
                                                listener.onStateChanged(WiFiDevManager.ConfigurationState.POSTING_CONF_DATA, null);

                                                URL url = new URL(String.format("http://%1$s/goform/HandleSACConfiguration",
                                                                                confAddress()));

                                                // Checks WEP before WPA: "[WPA2-PSK-CCMP][ESS]"
                                                // gives "WPA-PSK", "[WEP]" gives "WEP", "[ESS]"
                                                // gives "NONE", and a null security sends an empty
                                                // string.
                                                String encSecurity = (null == security) ?
                                                        "" : (security.contains("WEP") ? "WEP" : (security.contains("WPA") ? "WPA-PSK" : "NONE"));

                                                if (postConfig(url, wifiDevName, ssid, encSecurity, passphrase, deviceName)){
                                                    testSucceed = true;
                                                } else {
                                                    logErrorIf(DEBUG, TAG, "configureSACDevice> Failed to post configuration data to SAC device...");
                                                }
                                            } else {
                                                logErrorIf(DEBUG, TAG, "configureSACDevice> cancel requested, finishing thread...");
                                            }
                                        }
                                    } else {
                                        logErrorIf(DEBUG, TAG, "configureSACDevice> cancel requested, finishing thread...");
                                    }
                                    break;
                                } else if (i + 1 >= 2) {
                                    logErrorIf(DEBUG, TAG,
                                               "configureSACDevice> Failed to ping SAC configuration IP after: 2 tries...");
                                    break;
                                }
                                Thread.sleep(200L);
                                if (manager.cancelConnect) {
                                    logErrorIf(DEBUG, TAG, "configureSACDevice> cancel requested, finishing thread...");
                                    break;
                                }
                            }
                        } else {
                            logErrorIf(DEBUG, TAG, "configureSACDevice> cancel requested, finishing thread...");
                        }
                    }
                } else {
                    logErrorIf(DEBUG, TAG, "configureSACDevice> cancel requested, finishing thread...");
                }
            } catch (Exception e){
                logErrorIf(DEBUG, TAG, "configureSACDevice> Exception: ");
                e.printStackTrace();
            } finally {
                // release the process binding to the Wi-Fi network
                bindProcessToWifi(manager.context, false);

                // Runs on every outcome. reconnectSsid blocks for up to 10 s waiting for the old
                // SSID's connect broadcast, and a failure there is only logged, so onEnd still
                // reports testSucceed as it stood.
                listener.onStateChanged(WiFiDevManager.ConfigurationState.RECONNECT_TO_HOME_AP, null);
                if (!manager.reconnectSsid(last.getSSID())) {
                    logErrorIf(DEBUG, TAG, "configureSACDevice> Failed to reconnect back to previous SSID: " + last.getSSID());
                }
                // A fresh scan lets the device list catch up on changes skipped while scanEnabled
                // was off.
                manager.scanEnabled = true;
                manager.wifiManager.startScan();
                listener.onEnd(testSucceed);

                // Cleared last, so once onEnd has run, cancelConfigure finds no configuration
                // worker to join.
                manager.connectThread = null;
            }
        }
    }
}
