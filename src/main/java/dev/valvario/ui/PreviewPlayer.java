package dev.valvario.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;

import dev.valvario.ValvaRio;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;

/**
 * The body shown for a render preview. It sits in a team that hides its name tag and
 * shows every skin layer.
 *
 * The skin is borrowed from a player with the same UUID in the current level when there
 * is one; otherwise the official texture is fetched on a daemon thread and the PNG is
 * cached on disk for a day.
 */
final class PreviewPlayer extends RemotePlayer {

    private record Skin(Identifier texture, boolean slim) {}

    /**
     * Written on the client thread in upload and read by every preview, so one fetched texture
     * serves all previews with that UUID.
     */
    private static final Map<UUID, Skin> SKINS = new ConcurrentHashMap<>();
    /**
     * Marks UUIDs with a fetch running, so each UUID gets only one worker at a time.
     */
    private static final Map<UUID, Boolean> LOADING = new ConcurrentHashMap<>();
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5)).build();

    /** A detached team that never shows the name tag. */
    private static final PlayerTeam NO_NAME =
            new PlayerTeam(new Scoreboard(), "valvario_preview");
    static { NO_NAME.setNameTagVisibility(Team.Visibility.NEVER); }

    private final UUID id;

    PreviewPlayer(ClientLevel level, UUID id, String name) {
        super(level, new GameProfile(id, name));
        this.id = id;
        // A negative id so it can never collide with a real entity in this level.
        setId(-424242);
        // DATA_PLAYER_MODE_CUSTOMISATION is a byte flag set; 127 shows every layer.
        getEntityData().set(DATA_PLAYER_MODE_CUSTOMISATION, (byte) 127);
        load(id);
    }

    /**
     * Always the detached team, whatever team the level's scoreboard holds.
     */
    @Override
    public PlayerTeam getTeam() {
        return NO_NAME;
    }

    /**
     * Uses the skin of the matching player in the level if present, otherwise the
     * texture fetched and cached by {@link #load(UUID)}, and the default skin until then.
     */
    @Override
    public PlayerSkin getSkin() {
        // Checked on every call, so the preview switches to a live player's skin as soon as one
        // appears.
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null)
            for (Player p : level.players())
                if (p != this && p.getUUID().equals(id) && p instanceof AbstractClientPlayer real)
                    return real.getSkin();
        Skin skin = SKINS.get(id);
        // The default skin is used while loading, after a failure, or when the profile has no
        // skin.
        if (skin == null) return super.getSkin();
        return new PlayerSkin(new ClientAsset.ResourceTexture(skin.texture(), skin.texture()),
                null, null, skin.slim() ? PlayerModelType.SLIM : PlayerModelType.WIDE, true);
    }

    private static void load(UUID id) {
        // putIfAbsent atomically claims the UUID, so constructors racing on it start only one
        // thread.
        if (SKINS.containsKey(id) || LOADING.putIfAbsent(id, true) != null) return;
        Thread t = new Thread(() -> {
            try {
                Path dir = FabricLoader.getInstance().getGameDir().resolve("valvario/skins");
                Path file = dir.resolve(id + ".png");
                Path slimFile = dir.resolve(id + ".slim");
                // 86,400,000 ms is 24 hours. A fresh cached PNG skips the network, and the marker
                // file holds the slim flag.
                if (Files.isRegularFile(file)
                        && System.currentTimeMillis() - Files.getLastModifiedTime(file).toMillis() < 86_400_000L) {
                    upload(id, Files.readAllBytes(file), Files.exists(slimFile));
                    return;
                }

                JsonObject textures = null;
                // The profile endpoint takes the UUID without dashes.
                String profile = get("https://sessionserver.mojang.com/session/minecraft/profile/" + id.toString().replace("-", ""));
                // The textures property value is Base64 JSON. Any missing field throws and ends up
                // in the log below.
                for (JsonElement p : JsonParser.parseString(profile).getAsJsonObject().getAsJsonArray("properties")) {
                    JsonObject prop = p.getAsJsonObject();
                    if ("textures".equals(prop.get("name").getAsString()))
                        textures = JsonParser.parseString(new String(Base64.getDecoder()
                                .decode(prop.get("value").getAsString()), StandardCharsets.UTF_8))
                                .getAsJsonObject().getAsJsonObject("textures");
                }
                if (textures == null || !textures.has("SKIN")) return; // no uploaded skin: keep the default one
                JsonObject skin = textures.getAsJsonObject("SKIN");
                boolean slim = skin.has("metadata")
                        && "slim".equals(skin.getAsJsonObject("metadata").get("model").getAsString());
                // The texture URL is requested over HTTPS.
                HttpResponse<byte[]> r = HTTP.send(request(skin.get("url").getAsString().replace("http://", "https://")),
                        HttpResponse.BodyHandlers.ofByteArray());
                // As in get(), a non-200 status throws, so an error body is never cached as the skin.
                if (r.statusCode() != 200) throw new IOException("HTTP " + r.statusCode());
                byte[] png = r.body();
                Files.createDirectories(dir);
                Files.write(file, png);
                // The marker file is created or removed so the cache matches the new download.
                if (slim) Files.write(slimFile, new byte[0]); else Files.deleteIfExists(slimFile);
                upload(id, png, slim);
            } catch (Exception e) {
                // After a failure SKINS stays empty, and clearing LOADING lets a later preview
                // retry.
                ValvaRio.LOGGER.info("Lite Tiers: couldn't load the skin for {}: {}", id, e.toString());
            } finally {
                LOADING.remove(id);
            }
        }, "Lite Tiers skin");
        // A daemon thread does not keep the game process alive on exit.
        t.setDaemon(true);
        t.start();
    }

    private static void upload(UUID id, byte[] png, boolean slim) throws IOException {
        // Decoding happens on the worker thread, and only texture registration runs on the client
        // thread.
        NativeImage image = NativeImage.read(png);
        // Other sizes, such as 64x32 skins, are closed and dropped.
        if (image.getWidth() != 64 || image.getHeight() != 64) { image.close(); return; } // only 64x64 skins are used
        Minecraft.getInstance().execute(() -> {
            Identifier texture = Identifier.fromNamespaceAndPath("valvario", "skins/" + id);
            Minecraft.getInstance().getTextureManager()
                    .register(texture, new DynamicTexture(() -> "Lite Tiers skin", image));
            SKINS.put(id, new Skin(texture, slim));
        });
    }

    private static String get(String url) throws Exception {
        HttpResponse<String> r = HTTP.send(request(url), HttpResponse.BodyHandlers.ofString());
        // A non-200 status throws, so an error body is never parsed as a profile.
        if (r.statusCode() != 200) throw new IOException("HTTP " + r.statusCode());
        return r.body();
    }

    private static HttpRequest request(String url) {
        return HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(8)).GET().build();
    }
}
