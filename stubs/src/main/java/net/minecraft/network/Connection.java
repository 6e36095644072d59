// Stand-in for the game's Connection: a real netty channel (embedded) whose pipeline holds "packet_handler".
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

public class Connection {
    private final Channel channel = new EmbeddedChannel();

    public Connection() {
        channel.pipeline().addLast("packet_handler", new ChannelInboundHandlerAdapter());
    }

    public Channel channel() { return channel; }
}
