package com.fennolor.libs.devicemanager.wifi.ls9.netty;

import com.fennolor.libs.devicemanager.base.LibraryConfig;

import java.net.SocketAddress;

import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;

/**
 * Holds the channel factory and the handler most recently created by ServerPipelineFactory.
 * allChannels is static, so every instance shares it.
 */
public final class NettyServer {

    public interface BoundListener {
        void onBound(final SocketAddress socketAddress, final String serverSource);
    }

    private static final boolean DEBUG = LibraryConfig.WIFI_MANAGER_LS9;

    public ChannelFactory channelFactory;
    MessageHandler handler;

    public static final ChannelGroup allChannels = new DefaultChannelGroup("NettyServer");
}
