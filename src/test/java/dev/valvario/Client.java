package dev.valvario;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * One run of the stand-in client (its own JVM) with the mod's jar in a fresh game dir: console lines in, output lines
 * back. Names resolve through a hosts file that does not exist, so nothing reaches the network.
 */
final class Client {
    /** Version-4 ids, so the mod tags these players. */
    static final String Q = "00000000-0000-4000-8000-00000000000a", A = "00000000-0000-4000-8000-00000000000b",
            R = "00000000-0000-4000-8000-00000000000c";

    final Path dir;
    private final List<String> props = new ArrayList<>();
    List<String> out = List.of();

    Client() throws Exception {
        dir = Files.createTempDirectory(Files.createDirectories(Path.of("target/it")), "run");
    }

    /** Writes a file under the game dir; ' stands for " and NOW for the current time. */
    Client file(String path, String text) throws Exception {
        Path f = dir.resolve(path);
        Files.createDirectories(f.getParent());
        Files.writeString(f, text.replace('\'', '"').replace("NOW", "" + System.currentTimeMillis()));
        return this;
    }

    /** valvario/cache.json holding these players; each player is id, name, then its lists' JSON. */
    Client cache(String[]... players) throws Exception {
        List<String> entries = new ArrayList<>();
        for (String[] p : players) entries.add("'" + p[0] + "':{'name':'" + p[1] + "','lists':{" + p[2] + "}}");
        return file("valvario/cache.json", "{" + String.join(",", entries) + "}");
    }

    /** A fresh ranking on a list, e.g. ranked("PVPTIERS", "'kits':{'sword':'HT2'}"). */
    static String ranked(String source, String body) {
        return "'" + source + "':{'t':NOW,'found':true," + body + "}";
    }

    Client prop(String p) {
        props.add(p);
        return this;
    }

    /** Runs the lines (one a tick; the end of input quits) and returns the output lines. */
    List<String> run(String... lines) throws Exception {
        Path mods = Files.createDirectories(dir.resolve("mods"));
        Files.copy(Path.of(System.getProperty("modJar")), mods.resolve("valvario.jar"), StandardCopyOption.REPLACE_EXISTING);
        Path stubs = Path.of(System.getProperty("stubsDir"));
        String cp = stubs.resolve("target/valvario-stubs-1.0.0.jar") + File.pathSeparator
                + Files.readString(stubs.resolve("target/classpath.txt")).trim();
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-Djdk.net.hosts.file=" + dir.resolve("no-hosts"),
                "-Dvalvario.stub.vanilla=" + stubs.resolve("vanilla"), "-cp", cp));
        cmd.addAll(props);
        cmd.addAll(List.of("dev.valvario.stubs.loader.Launch", "--gameDir", dir.toString()));
        Files.write(dir.resolve("input.txt"), List.of(lines));
        Process p = new ProcessBuilder(cmd).redirectInput(dir.resolve("input.txt").toFile())
                .redirectOutput(dir.resolve("out.txt").toFile()).redirectError(dir.resolve("err.txt").toFile()).start();
        if (!p.waitFor(90, TimeUnit.SECONDS)) p.destroyForcibly();
        out = Files.readAllLines(dir.resolve("out.txt"), StandardCharsets.UTF_8);
        assertTrue(out.contains("[client] stopped"), "client did not stop cleanly; see " + dir);
        return out;
    }

    /** The output lines of one kind ("name", "tab", "chat", ...), without their mark. */
    List<String> lines(String kind) {
        return out.stream().filter(l -> l.startsWith("[" + kind + "] ")).map(l -> l.substring(kind.length() + 3)).toList();
    }
}
