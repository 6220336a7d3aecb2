// Stand-in for Minecraft's connection to a server: its online player list.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClientPacketListener {
    /**
     * Players are keyed by profile name here, while the game keys them by UUID.
     */
    private final Map<String, PlayerInfo> online = new ConcurrentHashMap<>();

    public Collection<PlayerInfo> getOnlinePlayers() {
        return online.values();
    }

    public void add(PlayerInfo info) {
        online.put(info.getProfile().name(), info);
    }

    public PlayerInfo remove(String name) {
        return online.remove(name);
    }
}
