// Stand-in for the dedicated server's start: loads the mod as NeoForge would (server side), its server config from
// <world folder>/serverconfig, registers payloads and commands, reads the world file and ticks at 20 TPS on the
// "Server thread"; each console line runs as a command with its feedback printed, and "stop" ends the server.
// Usage: DedicatedServerMain <world.json> [world folder, default: the file's path without .json]
package standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import net.minecraft.server.dedicated.DedicatedServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import standin.ModLoader;

public final class DedicatedServerMain {
    private DedicatedServerMain() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: DedicatedServerMain <world.json> [world folder]");
            System.exit(2);
        }
        Path worldFile = Path.of(args[0]);
        DedicatedServer server = create(worldFile, args.length > 1 ? Path.of(args[1]) : defaultFolder(worldFile));
        Thread console = new Thread(() -> readConsole(server), "Server console handler");
        console.setDaemon(true);
        console.start();
        Thread serverThread = new Thread(server::runServer, "Server thread");
        serverThread.start();
        serverThread.join();
    }

    /** A server ready to tick (by runServer, or by calling tickServer), on the world file and folder. */
    public static DedicatedServer create(Path worldFile, Path worldFolder) throws IOException {
        WorldFile world = WorldFile.read(worldFile);
        ModLoader.load(Dist.DEDICATED_SERVER);
        NetworkRegistry.setup();
        DedicatedServer server = new DedicatedServer(worldFolder, world.viewDistance(), world.simulationDistance(),
                world.maxTickTime());
        ModLoader.loadConfigs(ModConfig.Type.SERVER, worldFolder.resolve("serverconfig"));
        server.loadCommands();
        world.load(server);
        return server;
    }

    private static Path defaultFolder(Path worldFile) {
        String name = worldFile.getFileName().toString();
        return worldFile.resolveSibling(name.endsWith(".json") ? name.substring(0, name.length() - 5) : name + ".world");
    }

    private static void readConsole(DedicatedServer server) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while (server.isRunning() && (line = reader.readLine()) != null) {
                if (!line.isBlank()) {
                    server.handleConsoleInput(line.trim(), server.createCommandSourceStack());
                }
            }
        } catch (IOException e) {
            System.err.println("Exception handling console input: " + e);
        }
    }
}
