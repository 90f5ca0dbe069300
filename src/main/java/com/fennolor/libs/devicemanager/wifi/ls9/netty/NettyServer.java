package com.fennolor.libs.devicemanager.wifi.ls9.netty;

import com.fennolor.libs.devicemanager.base.LibraryConfig;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

/**
 * Holds the channel factory and the handler most recently created by ServerPipelineFactory.
 * allChannels is static, so every instance shares it.
 */
public final class NettyServer {

    public interface BoundListener {
        void onBound(final SocketAddress socketAddress, final String message);
    }

    private static final boolean DEBUG = LibraryConfig.WIFI_MANAGER_LS9;

    public ChannelFactory channelFactory;
    MessageHandler handler;

    public static final ChannelGroup allChannels = new DefaultChannelGroup("NettyServer");

    /**
     * Listens for TCP connections on every local address at the given port. Each accepted
     * connection gets a pipeline from ServerPipelineFactory, whose MessageHandler passes every
     * message to the listener.
     */
    public final void startServer(final int port, final BoundListener listener) throws SocketException {
        channelFactory = new NioServerSocketChannelFactory();
        final ServerBootstrap bootstrap = new ServerBootstrap(channelFactory);
        bootstrap.setPipelineFactory(new ServerPipelineFactory(this, listener));
        allChannels.add(bootstrap.bind(new InetSocketAddress(port)));
    }

    /**
     * Closes the bound channel and every accepted one, then releases the factory's threads.
     */
    public final void stopServer() {
        allChannels.close().awaitUninterruptibly();
        channelFactory.releaseExternalResources();
    }
}
