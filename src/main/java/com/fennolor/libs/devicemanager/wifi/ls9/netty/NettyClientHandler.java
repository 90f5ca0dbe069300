/*
 * The last handler in the client pipeline. It wraps each decoded byte array in a DataPacket tagged
 * with the device address and hands it to every registered ClientListener. It also tells all
 * listeners about a disconnect when the channel goes inactive, is disconnected or raises an
 * exception. Listeners are held in a concurrent set that NettyClient adds to and removes from.
 */
package com.fennolor.libs.devicemanager.wifi.ls9.netty;

import com.fennolor.libs.devicemanager.base.LibraryConfig;
import com.fennolor.libs.devicemanager.logging.DeviceLog;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.util.internal.ConcurrentSet;

import java.net.SocketAddress;

public final class NettyClientHandler extends ChannelDuplexHandler {
    final static boolean DEBUG = LibraryConfig.WIFI_MANAGER_LS9;
    /**
     * A concurrent set, so NettyClient can add or remove listeners while the event loop iterates
     * over them. Iteration order is not defined.
     */
    final ConcurrentSet<ClientListener> listeners = new ConcurrentSet<ClientListener>();
    public interface ClientListener {
        void onDisconnect(String remoteAddress);
        void onPacket(DataPacket packet);
    }

    private void notifyDisconnect(String remoteAddress) {
        for (ClientListener listener : listeners) {
            listener.onDisconnect(remoteAddress);
        }
    }

    private final String address;
    public NettyClientHandler(String remoteAddress) {
        this.address = remoteAddress;
    }

    @Override
    public final void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        DeviceLog.logErrorIf(DEBUG, "NettyClientHandler", "channelInactive> Channel is broken " + address);
        // Listeners are notified before the context is closed, and any exception from that close
        // is only logged.
        notifyDisconnect(address);
        try {
            ctx.close();
        } catch (Exception e) {
            DeviceLog.logErrorIf(DEBUG, "NettyClientHandler", "channelInactive> Exception @ close channel: ");
            e.printStackTrace();
        }
    }

    @Override
    public final void channelRead(ChannelHandlerContext ctx, Object msg) {
            byte[] bytes = (byte[]) msg;
        // One DataPacket instance, and so one array, is given to every listener, so a listener
        // that changes it affects the others.
        final DataPacket packet = new DataPacket(address, bytes);
        for (ClientListener listener : listeners) {
            listener.onPacket(packet);
        }
    }

    @Override
    public final void connect(ChannelHandlerContext ctx, SocketAddress remoteAddress, SocketAddress localAddress,
                        ChannelPromise promise) throws Exception {
        super.connect(ctx, remoteAddress, localAddress, promise);
    }

    @Override
    public final void disconnect(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {
        super.disconnect(ctx, promise);
        // Listeners are notified after the disconnect is passed on. Because channelInactive
        // notifies as well, a listener can see onDisconnect more than once for one connection.
        notifyDisconnect(address);
    }

    @Override
    public final void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        DeviceLog.logErrorIf(DEBUG, "NettyClientHandler", "exceptionCaught> exception Exception " + address);
        cause.printStackTrace();
        // Closing here later triggers channelInactive, which notifies again, so listeners should
        // not assume a single call per failure.
        ctx.close();
        notifyDisconnect(address);
    }
}
