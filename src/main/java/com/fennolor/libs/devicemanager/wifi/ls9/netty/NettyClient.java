/*
 * Opens and owns one TCP connection to a device on port 7777, using a Netty NIO event loop.
 * Outgoing data goes through the SerializedWriteThread started with this object as its
 * DataCallback, which hands it to onData. Incoming bytes pass through PacketDecoder to the
 * NettyClientHandler, whose listeners are managed here. An idle checker feeds the
 * HeartbeatHandler, which reads lastNotifiedTime to decide when to ping. The constructor blocks
 * until connected and throws if the connection fails, and close releases the channel, write
 * session and event loop.
 */
package com.fennolor.libs.devicemanager.wifi.ls9.netty;

import com.fennolor.libs.devicemanager.base.LibraryConfig;
import com.fennolor.libs.devicemanager.logging.DeviceLog;
import com.fennolor.libs.devicemanager.logging.SerializedWriteThread;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetAddress;

public final class NettyClient implements SerializedWriteThread.DataCallback {
    private static final boolean DEBUG = LibraryConfig.WIFI_MANAGER_LS9;
    public String address;
    private int port;
    private Channel channel;
    public NettyClientHandler handler;
    private EventLoopGroup group;
    public SerializedWriteThread session;
    /**
     * Wall-clock milliseconds taken just after the connection completed.
     */
    public long connectTime;
    /**
     * Read by HeartbeatHandler against its 10-second limit. This class never writes it, so while
     * it is still 0, the first reader-idle event always leads to a ping.
     */
    public long lastNotifiedTime;
    public boolean connected;
    public HeartbeatHandler heartbeat;

    public NettyClient(InetAddress remoteDeviceAddress, final HeartbeatHandler.DeviceRemovedListener deviceRemovedListener)
            throws InterruptedException {
        // The handler and the heartbeat both use the numeric host address string, not a host name.
        handler = new NettyClientHandler(remoteDeviceAddress.getHostAddress());
        this.address = remoteDeviceAddress.getHostAddress();
        this.port = 7777;

        this.group = new NioEventLoopGroup();
        this.heartbeat = new HeartbeatHandler(address, this, deviceRemovedListener);
        final Bootstrap bootstrap = new Bootstrap();
        bootstrap.group(this.group);
        bootstrap.channel(NioSocketChannel.class);
        bootstrap.option(ChannelOption.TCP_NODELAY, true);
        bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
        bootstrap.handler(new ChannelInitializer<Channel>() {
            @Override
            public void initChannel(Channel ch) {
                SocketChannel sc = (SocketChannel) ch;
                // The IdleStateHandler arguments are in seconds. Ten seconds without a read raises
                // READER_IDLE, and the heartbeat must come after this handler to receive it.
                sc.pipeline().addLast("IdleChecker", new IdleStateHandler(10, 10, 10));
                sc.pipeline().addLast("IdleDisconnecter", heartbeat);
                // PacketDecoder runs first because the handler casts each message to byte[], so
                // the decoder must emit byte arrays.
                sc.pipeline().addLast(new PacketDecoder(), handler);
            }
        });

        final ChannelFuture connect = bootstrap.connect(remoteDeviceAddress, port);
        // Waiting with await first lets the event loop group shut down on failure, so no loop
        // threads remain when the constructor throws.
        if (!connect.await().isSuccess()) group.shutdownGracefully(); // sync() below then throws the failure
        final ChannelFuture sync = connect.sync();
        connectTime = System.currentTimeMillis();

        if (!sync.isSuccess()) {
            DeviceLog.logErrorIf(DEBUG, "NettyAndroidClient", "NettyAndroidClient> failed to connect to server: ");
        } else {
            // The channel, write session and connected flag are set only after a successful
            // connect.
            channel = sync.channel();
            session = new SerializedWriteThread("NettyClientHandler", DEBUG);
            session.begin(this);
            connected = true;
        }
    }

    /**
     * Does nothing when no channel is open. The connected flag is cleared and the write session
     * stopped before the channel closes, and nulling handler makes later onData calls return
     * without writing. After close, addListener and removeListener hit a null handler and throw
     * NullPointerException.
     */
    public final void close() {
        if (channel != null) {
            connected = false;
            session.end();
            session = null;
            channel.close().awaitUninterruptibly();
            channel = null;
            group.shutdownGracefully();
            group = null;
            handler = null;
        }
    }

    public final void addListener(NettyClientHandler.ClientListener listener) {
        final NettyClientHandler handler = this.handler;
        // Adds a listener at most once, so adding the same one twice has no extra effect.
        if (!handler.listeners.contains(listener)) {
            handler.listeners.add(listener);
        }
    }

    @Override
    public final void onData(final byte[] buffer, final int offset, final int length) {
        // Writes go to the channel that connected, even before channelActive has reached the
        // handler (a register written then was lost); they are dropped without notice after close.
        if (this.handler != null) {
            final Channel channel = this.channel;
            if (channel != null) {
                // Copies the bytes into a buffer from the channel's allocator. sync() blocks the
                // calling thread until the write is flushed or fails, and failures are only
                // logged, so the caller is never told.
                final ByteBuf buf = channel.alloc().buffer(buffer.length);
                buf.writeBytes(buffer);
                try {
                    channel.writeAndFlush(buf).sync();
                } catch (InterruptedException e) {
                    DeviceLog.logErrorIf(DEBUG, "NettyClientHandler", "write> InterruptedException @ channel().writeAndFlush(): ");
                    e.printStackTrace();
                } catch (Exception e) {
                    DeviceLog.logErrorIf(DEBUG, "NettyClientHandler", "write> Exception @ channel().writeAndFlush(): ");
                    e.printStackTrace();
                }
            }
        }
    }

    public final void removeListener(NettyClientHandler.ClientListener listener) {
        final NettyClientHandler handler = this.handler;
        // Removing a listener that was never added throws IllegalStateException instead of being
        // ignored.
        if (!handler.listeners.contains(listener)) {
            throw new IllegalStateException("call registerListener first!");
        }
        handler.listeners.remove(listener);
    }
}
