// Stand-in for Minecraft's PlayerTeam; nothing here draws nametags, so its settings are not kept.
package net.minecraft.world.scores;

public class PlayerTeam extends Team {
    public PlayerTeam(Scoreboard scoreboard, String name) {
    }

    public void setNameTagVisibility(Visibility visibility) {
    }
}
