// Stand-in for the game's player connection: teleports the player and writes packets into its channel.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final Connection f_9742_ = new Connection();
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        player.x = x;
        player.y = y;
        player.z = z;
        player.yRot = yRot;
        player.xRot = xRot;
    }

    public void m_9829_(Object packet) { f_9742_.channel().writeAndFlush(packet); }
}
