/*
 * Registers one end-of-tick client listener, configured once from valvario.dev.* system
 * properties, that does nothing until a player and level exist. When the player's tick count first
 * reaches 60 it sets the shared done flag, may spawn three display-only remote players in front of
 * the player, and may open a profile or settings screen. In smoke mode, each later tick advances
 * smokeTick, and at fixed counts stage() swaps screens and logs a stage name, ending by stopping
 * the client. The staged field carries the screen opened by stage() so a later tick can act on it.
 */
package dev.valvario;

import com.mojang.authlib.GameProfile;

import dev.valvario.ui.MoreSettingsScreen;
import dev.valvario.ui.ProfileScreen;
import dev.valvario.ui.SettingsScreen;

import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.RemotePlayer;

/**
 * Development helpers, dormant unless the valvario.dev.* system properties are set. Stage changes
 * are marked with LT-STAGE log lines.
 */
final class DevHooks {
    private static boolean done;
    private static int smokeTick = -1;
    private static Screen staged;

    private DevHooks() {
    }

    static void register() {
        String profile = System.getProperty("valvario.dev.profile");
        boolean settings = Boolean.getBoolean("valvario.dev.settings");
        boolean npcs = Boolean.getBoolean("valvario.dev.npcs");
        boolean tab = Boolean.getBoolean("valvario.dev.tab");
        boolean smoke = Boolean.getBoolean("valvario.dev.smoke");
        if (smoke) {
            npcs = true; // smoke runs always spawn the NPCs
        }
        // Smoke forces npcs on above, so smoke alone still passes this check; with nothing
        // requested no listener is registered at all.
        if (profile == null && !settings && !npcs && !tab) {
            return;
        }
        // npcs is reassigned above, so the lambda needs this effectively final copy.
        boolean spawnNpcs = npcs;

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.player == null || client.level == null) {
                return;
            }
            // Counting starts on the tick after setup, because on the setup tick this block runs
            // while done is still false.
            if (smoke && done) {
                if (++smokeTick == 200) {
                    stage(client, "settings", new SettingsScreen(null));
                } else if (smokeTick == 290 && staged instanceof SettingsScreen s) {
                    s.devOpenDropdown("Tier list");
                    ValvaRio.LOGGER.info("LT-STAGE dropdown");
                } else if (smokeTick == 360) {
                    stage(client, "more", new MoreSettingsScreen(null));
                } else if (smokeTick == 480) {
                    stage(client, "profile", new ProfileScreen(null, "DemoPlayerDK"));
                } else if (smokeTick == 700) {
                    stage(client, "done", null);
                    client.stop();
                }
            }
            // done makes this one-time setup, keyed to the player's own tick count.
            if (!done && client.player.tickCount >= 60) {
                done = true;
                if (smoke) {
                    ValvaRio.LOGGER.info("LT-STAGE world");
                }
                if (spawnNpcs) {
                    var me = client.player;
                    // Zeroing the view makes fx = 0 and fz = 1, so "forward" is +Z.
                    me.setYRot(0f);
                    me.setXRot(0f);
                    double yaw = Math.toRadians(me.getYRot());
                    double fx = -Math.sin(yaw);
                    double fz = Math.cos(yaw);
                    String[] names = {"Alderwood", "DemoPlayer", "Birchfield"};
                    for (int i = 0; i < 3; i++) {
                        UUID id = i == 2 ? UUID.fromString("00000000-0000-4000-8000-000000000001") : UUID.randomUUID();
                        var npc = new RemotePlayer(client.level, new GameProfile(id, names[i]));
                        // Gives -2.6, 0 and 2.6 for i = 0, 1, 2: left, centre, right.
                        double side = (i - 1) * 2.6;
                        // Four blocks forward plus a sideways step along (-fz, fx); with fx = 0
                        // and fz = 1, NPC 0 lands at x + 2.6, z + 4.
                        npc.setPos(me.getX() + fx * 4 - fz * side, me.getY(), me.getZ() + fz * 4 + fx * side);
                        // Adding 180 degrees turns each NPC to face the player.
                        npc.setYRot(me.getYRot() + 180f);
                        npc.setYHeadRot(me.getYRot() + 180f);
                        npc.yBodyRot = me.getYRot() + 180f;
                        npc.setId(-1000 - i);
                        client.level.addEntity(npc);
                    }
                }
                // A requested profile screen takes precedence over the settings screen.
                if (profile != null) {
                    client.setScreenAndShow(new ProfileScreen(null, profile));
                } else if (settings) {
                    client.setScreenAndShow(new SettingsScreen(null));
                }
            }
        });
    }

    private static void stage(Minecraft client, String name, Screen screen) {
        // Recording the screen lets the tick-290 step reach it; a null screen clears it.
        staged = screen;
        client.setScreenAndShow(screen);
        ValvaRio.LOGGER.info("LT-STAGE {}", name);
    }
}
