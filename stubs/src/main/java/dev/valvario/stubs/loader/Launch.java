// Stand-in for Fabric Loader's launcher (Knot): reads the mods, starts Mixin, starts the client; not Fabric's code.
package dev.valvario.stubs.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;

public final class Launch {
    private static final Logger LOG = LoggerFactory.getLogger("Loader");

    private Launch() {}

    public static void main(String[] args) throws Throwable {
        String dir = "run";
        List<String> rest = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--gameDir") && i + 1 < args.length) dir = args[++i];
            else rest.add(args[i]);
        }
        LoaderState.gameDir = Path.of(dir).toAbsolutePath().normalize();

        List<URL> jars = new ArrayList<>();
        Map<String, String> mixinConfigs = new LinkedHashMap<>(); // config -> mod id
        Path mods = LoaderState.gameDir.resolve("mods");
        if (Files.isDirectory(mods)) {
            List<Path> found;
            try (Stream<Path> s = Files.list(mods)) {
                found = s.filter(p -> p.toString().endsWith(".jar")).sorted().toList();
            }
            for (Path jar : found) {
                if (readMod(jar, mixinConfigs)) jars.add(jar.toUri().toURL());
            }
        }

        GameClassLoader loader = new GameClassLoader(jars.toArray(URL[]::new), Launch.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        StandInMixinService.loader = loader;

        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (String cfg : mixinConfigs.keySet()) Mixins.addConfiguration(cfg);
        for (Config c : Mixins.getConfigs()) {
            String modId = mixinConfigs.get(c.getName());
            if (modId != null) c.getConfig().decorate(FabricUtil.KEY_MOD_ID, modId);
        }
        if (StandInMixinService.phaseConsumer == null) throw new IllegalStateException("Mixin did not wire its phase callback");
        StandInMixinService.phaseConsumer.accept(MixinEnvironment.Phase.INIT);
        StandInMixinService.phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
        if (StandInMixinService.transformerFactory == null) throw new IllegalStateException("Mixin offered no transformer factory");
        loader.transformer = StandInMixinService.transformerFactory.createTransformer();

        try {
            Class.forName("dev.valvario.stubs.client.ClientMain", true, loader)
                    .getMethod("main", String[].class).invoke(null, (Object) rest.toArray(String[]::new));
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Reads one jar's fabric.mod.json into LoaderState.MODS; false if the jar is no mod. */
    private static boolean readMod(Path jar, Map<String, String> mixinConfigs) throws Exception {
        JsonObject json;
        try (JarFile file = new JarFile(jar.toFile())) {
            var entry = file.getJarEntry("fabric.mod.json");
            if (entry == null) {
                LOG.warn("Skipping {}: no fabric.mod.json", jar.getFileName());
                return false;
            }
            try (Reader r = new InputStreamReader(file.getInputStream(entry), StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(r).getAsJsonObject();
            }
        }
        String id = json.get("id").getAsString();
        String version = json.has("version") ? json.get("version").getAsString() : "0";
        String name = json.has("name") ? json.get("name").getAsString() : id;
        Map<String, List<String>> entrypoints = new LinkedHashMap<>();
        if (json.has("entrypoints")) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("entrypoints").entrySet()) {
                List<String> classes = new ArrayList<>();
                // An object entry's adapter field is ignored, so every entrypoint is loaded as a
                // plain Java class, unlike Fabric Loader, which hands it to the named language
                // adapter.
                for (JsonElement v : e.getValue().getAsJsonArray()) classes.add(text(v, "value"));
                entrypoints.put(e.getKey(), List.copyOf(classes));
            }
        }
        if (json.has("mixins")) {
            // An object entry's environment field is ignored, so a config that Fabric Loader would
            // apply only on a dedicated server is applied here as well.
            for (JsonElement v : json.getAsJsonArray("mixins")) mixinConfigs.put(text(v, "config"), id);
        }
        LoaderState.MODS.put(id, new LoaderState.ModInfo(id, version, name, jar, entrypoints));
        LOG.info("Loaded mod {} {} ({}) from {}", id, version, name, jar.getFileName());
        return true;
    }

    private static String text(JsonElement v, String field) {
        return v.isJsonPrimitive() ? v.getAsString() : v.getAsJsonObject().get(field).getAsString();
    }
}
