// Stand-in for Minecraft's client world: the entities in it.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;

public class ClientLevel {
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    /** Adds the entity, replacing one with the same id. */
    public void addEntity(Entity entity) {
        removeEntity(entity.getId());
        entities.add(entity);
    }

    public void removeEntity(int id) {
        entities.removeIf(e -> e.getId() == id);
    }

    public List<Entity> entities() {
        return entities;
    }

    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof AbstractClientPlayer p) out.add(p);
        return out;
    }
}
