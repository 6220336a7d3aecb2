// Stand-in for Minecraft's Player: its profile and the name shown over its head.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.LivingEntity;

public abstract class Player extends LivingEntity {
    protected static final EntityDataAccessor<Byte> DATA_PLAYER_MODE_CUSTOMISATION = new EntityDataAccessor<>(17);

    private final GameProfile gameProfile;

    protected Player(GameProfile profile) {
        this.gameProfile = profile;
        this.uuid = profile.id();
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.name();
    }

    /**
     * This gives the plain name, while the game also applies team formatting and click and hover
     * events.
     */
    @Override
    public Component getDisplayName() {
        return Component.literal(getScoreboardName());
    }
}
