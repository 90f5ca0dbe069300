/*
 * Gives each accepted connection a pipeline containing only a new MessageHandler bound to the
 * listener. It also stores that handler in the server's handler field, which therefore holds the
 * handler of the most recent connection.
 */
package com.fennolor.libs.devicemanager.wifi.ls9.netty;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;

public final class ServerPipelineFactory implements ChannelPipelineFactory {

    final NettyServer server;
    final NettyServer.BoundListener listener;

    public ServerPipelineFactory(final NettyServer server, final NettyServer.BoundListener listener) {
        this.server = server;
        this.listener = listener;
    }

    @Override
    public final ChannelPipeline getPipeline() {
        server.handler = new MessageHandler(listener);
        return Channels.pipeline(
                server.handler
        );
    }
}
