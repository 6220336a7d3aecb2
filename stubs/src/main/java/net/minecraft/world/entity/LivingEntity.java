// Stand-in for Minecraft's LivingEntity: head and body rotation.
package net.minecraft.world.entity;

public abstract class LivingEntity extends Entity {
    public float yBodyRot;
    private float yHeadRot;

    public void setYHeadRot(float rot) {
        this.yHeadRot = rot;
    }
}
