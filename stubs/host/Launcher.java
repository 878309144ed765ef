// Host run of the mod (a stand-in for Fabric Loader's launch, not part of the mod): applies the
// mixins configs named in fabric.mod.json, then starts the game stand-in through the class loader
// that applies them. Arguments: [game directory] [player name] [web folder].
package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class Launcher {

    private Launcher() {}

    public static void main(String[] args) throws Exception {
        // CompletableFuture runs async work on the common pool only where it has two threads or
        // more; elsewhere a thread a task, which the game stand-in could not wait for.
        System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", "2");
        Path web = args.length > 2 ? Path.of(args[2]) : null;
        if (web != null && System.getProperty("jdk.net.hosts.file") == null) {
            // The hosts file is read only when a JVM starts: run again in one that has it.
            List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Djdk.net.hosts.file=" + WebStandIn.hostsFile(web),
                    "-cp", System.getProperty("java.class.path"), Launcher.class.getName()));
            command.addAll(List.of(args));
            System.exit(new ProcessBuilder(command).inheritIO().start().waitFor());
        }
        if (web != null) WebStandIn.start(web);

        // Read once; gson is shared with the game's class loader, so the game takes the same object.
        JsonObject mod = JsonParser.parseReader(new InputStreamReader(
                Launcher.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        List<String> mixinConfigs = new ArrayList<>();
        mod.getAsJsonArray("mixins").forEach(config -> mixinConfigs.add(config.getAsString()));
        ClassLoader game = MixinHost.create(mixinConfigs);
        Thread.currentThread().setContextClassLoader(game);
        Class.forName("net.minecraft.client.main.Main", true, game).getMethod("run", JsonObject.class, String[].class)
                .invoke(null, mod, args);
    }
}
