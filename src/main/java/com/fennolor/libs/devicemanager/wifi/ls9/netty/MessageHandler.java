/*
 * A server-side Netty 3 handler. It adds each newly connected channel to NettyServer's shared
 * channel group and passes every received message, as text, to the NettyServer.BoundListener
 * together with the sender's address. On an exception it logs the cause and closes that channel.
 */
package com.fennolor.libs.devicemanager.wifi.ls9.netty;

import com.fennolor.libs.devicemanager.base.LibraryConfig;
import com.fennolor.libs.devicemanager.logging.DeviceLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ChildChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

public final class MessageHandler extends SimpleChannelHandler {
    private static final boolean DEBUG = LibraryConfig.WIFI_MANAGER_LS9;
    /**
     * Set once by the constructor and called for every message, so it must not be null.
     */
    private NettyServer.BoundListener listener;

    MessageHandler(final NettyServer.BoundListener listener) {
        this.listener = listener;
    }


    @Override
    public final void childChannelClosed(ChannelHandlerContext ctx, ChildChannelStateEvent e) throws Exception {
        super.childChannelClosed(ctx, e);
    }

    @Override
    public final void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        super.channelConnected(ctx, e);

        SocketAddress remoteAddress = e.getChannel().getRemoteAddress();
        // Only connections whose remote end is an InetSocketAddress are added to allChannels.
        // Anything else is just logged.
        if (remoteAddress instanceof InetSocketAddress) {
            InetAddress remoteIpAddress = ((InetSocketAddress) e.getChannel().getRemoteAddress()).getAddress();
            NettyServer.allChannels.add(e.getChannel());
        } else {
            DeviceLog.logErrorIf(DEBUG, "EchoServerHandler", "channelConnected> socket connection failed");
        }
    }

    @Override
    public final void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        DeviceLog.logErrorIf(DEBUG, "EchoServerHandler", "exceptionCaught> exception: " + e.getCause().toString());
        e.getCause().printStackTrace();
        // Any exception ends that connection, and the event is not passed to later handlers.
        e.getChannel().close();
    }

    @Override
    public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        // Assumes the message is a ChannelBuffer. array() gives its backing array, which is
        // decoded with the platform default charset.
        final ChannelBuffer channelBuffer = (ChannelBuffer) e.getMessage();
        final byte[] byteArray = channelBuffer.array();

        String message = new String(byteArray);
        // A message containing "NOTIFY" sets the keep-alive, address-reuse and no-delay child
        // options on this channel's config before the listener is called.
        if (message.contains("NOTIFY")) {
            ctx.getChannel().getConfig().setOption("child.keepAlive", true);
            ctx.getChannel().getConfig().setOption("child.reuseaddress", true);
            ctx.getChannel().getConfig().setOption("child.tcpNoDelay", true);
        }
        listener.onBound(e.getRemoteAddress(), message);
    }
}
