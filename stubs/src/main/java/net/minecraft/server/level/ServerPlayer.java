// Stand-in for the game's ServerPlayer: position, rotation, flags, fall distance and the last message shown.
package net.minecraft.server.level;

import io.netty.channel.embedded.EmbeddedChannel;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayer {
    public final ServerGamePacketListenerImpl f_8906_ = new ServerGamePacketListenerImpl(this);
    public double x, y, z;
    public float yRot, xRot, f_19789_;
    public boolean alive = true, spectator;
    public Component message;
    private final List<Object> received = new ArrayList<>();

    public ServerPlayer(ServerLevel level, double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        level.m_6907_().add(this);
    }

    public boolean m_6084_() { return alive; }
    public boolean m_5833_() { return spectator; }
    public double m_20185_() { return x; }
    public double m_20189_() { return z; }
    public int m_146903_() { return (int) Math.floor(x); }
    public int m_146907_() { return (int) Math.floor(z); }
    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    public void m_8127_() { }
    /**
     * Only stores the message; the game sends it to the client as a packet, which received() here
     * never sees.
     */
    public void m_5661_(Component message, boolean actionBar) { this.message = message; }

    /** Every packet that reached the end of this player's channel so far. */
    public List<Object> received() {
        EmbeddedChannel channel = (EmbeddedChannel) f_8906_.f_9742_.channel();
        for (Object packet; (packet = channel.readOutbound()) != null; ) received.add(packet);
        return received;
    }
}
