/*
 * A Netty pipeline handler that decides whether a Wi-Fi device has gone silent. The
 * IdleStateHandler placed before it raises reader-idle events. On each one it compares the
 * client's lastNotifiedTime against a ten-second limit, and only when that limit is exceeded does
 * it ping the device's address. If ping fails on both tries, the channel is closed and the
 * DeviceRemovedListener receives the address.
 */
package com.fennolor.libs.devicemanager.wifi.ls9.netty;

import com.fennolor.libs.devicemanager.base.LibraryConfig;
import com.fennolor.libs.devicemanager.logging.DeviceLog;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class HeartbeatHandler extends ChannelDuplexHandler {
    private final static boolean DEBUG = false && LibraryConfig.WIFI_MANAGER_LS9;
    private final NettyClient client;
    /**
     * This address is used both for pinging and for the unresponsive callback.
     */
    public String remoteAddress;
    public final DeviceRemovedListener listener;

    public HeartbeatHandler(String deviceAddress, NettyClient client, DeviceRemovedListener deviceRemovedListener) {
        this.remoteAddress = deviceAddress;
        this.listener = deviceRemovedListener;
        this.client = client;
    }

    public interface DeviceRemovedListener {
        void onDeviceUnresponsive(String remoteDeviceAddress);
    }

    /**
     * Returns true only when a ping run exits with code 0. A failed name lookup, an I/O error or
     * an interruption all count as unreachable. The caller is blocked for up to two full ping
     * runs.
     */
    public static boolean isHostReachable(String address) {
        try {
            // Resolving first rejects names that cannot be looked up before any process starts.
            // The resolved value itself is not used.
            final InetAddress inetAddress = InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            DeviceLog.logError("HeartbeatHandler", "ping> UnknownHostException: ");
            e.printStackTrace();
            return false;
        }
        boolean result;
        try {
            // Retry once before treating the host as unreachable
            result = (runPing(address) == 0);
            if (!result) {
                result = (runPing(address) == 0);
            }
        } catch (IOException e) {
            result = false;
            DeviceLog.logError("HeartbeatHandler", "ping> IOException: ");
            e.printStackTrace();
        } catch (InterruptedException e) {
            result = false;
            DeviceLog.logError("HeartbeatHandler", "ping> InterruptedException: ");
            e.printStackTrace();
        }
        return result;
    }

    private static int runPing(String address) throws IOException, InterruptedException {
        // Asks the system ping for five probes with a five-second wait.
        String command = "ping -c 5 -W 5 " + address;
        final Process pingProcess = Runtime.getRuntime().exec(command);
        final BufferedReader in = new BufferedReader(new InputStreamReader(pingProcess.getInputStream()));
        char[] data = new char[4096];
        StringBuffer pingOutput = new StringBuffer();
        int n;
        // Reads the output until end of stream so the child process cannot stall on a full pipe
        // before waitFor. Exit code 0 means replies came back.
        while ((n = in.read(data)) > 0) {
            pingOutput.append(data, 0, n);
        }
        in.close();
        pingProcess.waitFor();
        return pingProcess.exitValue();
    }

    @Override
    public final void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        // Only READER_IDLE acts here. Other idle states, and events that are not IdleStateEvents,
        // do nothing and are not forwarded further down the pipeline.
        if (evt instanceof IdleStateEvent) {
            IdleState state = ((IdleStateEvent) evt).state();
            if (state == IdleState.READER_IDLE) {
                if (client == null) {
                    DeviceLog.logError("HeartbeatHandler", "userEventTriggered> mNettySocket shouldn't be null!");
                    return;
                }
                long currentTime = System.currentTimeMillis();
                // For example, if the last notification was 12000 ms ago, 12000 > 10000 and the
                // host is pinged. At 8000 ms nothing happens until the next idle event.
                long noDataTimeLimit = 10 * 1000;
                if (currentTime - client.lastNotifiedTime > noDataTimeLimit) {
                    if (!isHostReachable(remoteAddress)) {
                        // The channel is closed before the listener is notified. A host that still
                        // answers ping keeps its channel open even when no data arrives.
                        ctx.close();
                        if (listener != null) {
                            listener.onDeviceUnresponsive(remoteAddress);
                        }
                    }
                }
            }
        }
    }

}
