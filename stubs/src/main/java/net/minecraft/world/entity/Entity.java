// Stand-in for Minecraft's Entity: id, uuid, position, rotation, riding, synched data.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.scores.PlayerTeam;

public abstract class Entity {
    private static int nextId = 1;

    private int id = nextId++;
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private Entity vehicle;
    public int tickCount;
    private final SynchedEntityData entityData = new SynchedEntityData();

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public SynchedEntityData getEntityData() { return entityData; }

    public Entity getVehicle() { return vehicle; }

    public Entity getRootVehicle() {
        Entity e = this;
        while (e.vehicle != null) e = e.vehicle;
        return e;
    }

    /**
     * The vehicle is only recorded, while the game also checks that riding is allowed and adds a
     * passenger.
     */
    public boolean startRiding(Entity vehicle) {
        this.vehicle = vehicle;
        return true;
    }

    /**
     * This is always null, while the game asks the scoreboard.
     */
    public PlayerTeam getTeam() {
        return null;
    }

    public String getScoreboardName() {
        return uuid.toString();
    }

    public Component getDisplayName() {
        return Component.literal(getScoreboardName());
    }
}
