/*
 * Gives Mod Menu the settings screen as this mod's config screen, built with the parent screen
 * that Mod Menu passes.
 */
package dev.valvario;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.valvario.ui.SettingsScreen;

public final class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return SettingsScreen::new;
    }
}
