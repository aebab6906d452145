// Stand-in for Fabric Loader's launcher and the game it starts: runs the mods' entrypoints, then the stand-in world, 20 ticks a second.
package net.fabricmc.loader.impl.launch;

import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Launcher {
    private static final Logger LOGGER = LoggerFactory.getLogger("Launcher");
    private static final long TICK_NANOS = 50_000_000L;
    private static boolean modsStarted;

    private Launcher() {
    }

    /** Starts the game in the world folder given by -Dember.world (default run/world) and ticks until stopped. */
    public static void main(String[] args) throws InterruptedException {
        Path worldFolder = Path.of(System.getProperty("ember.world", "run/world"));
        startMods();
        MinecraftServer server = createWorld(worldFolder);
        LOGGER.info("World {} is running; stop with Ctrl-C", worldFolder.toAbsolutePath());
        // The hook and the tick loop share the server's lock, so a save never runs in the middle of a tick.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            synchronized (server) {
                server.saveEverything();
                LOGGER.info("Saved the world at game time {}", server.overworld().getGameTime());
            }
        }));
        long next = System.nanoTime();
        while (true) {
            synchronized (server) {
                tick(server);
            }
            if (server.overworld().getGameTime() % 200 == 0) {
                LOGGER.info("World ticking: game time {}", server.overworld().getGameTime());
            }
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            }
        }
    }

    /** Runs every main entrypoint, then every client entrypoint, once per run. */
    public static synchronized void startMods() {
        if (modsStarted) {
            return;
        }
        modsStarted = true;
        FabricLoader.getInstance().invokeEntrypoints("main", ModInitializer.class, ModInitializer::onInitialize);
        FabricLoader.getInstance().invokeEntrypoints("client", ClientModInitializer.class, ClientModInitializer::onInitializeClient);
    }

    /**
     * A server with one level (its saved data in worldFolder), one player in it, and the client
     * bound to that level as that player; the client's block models are baked.
     */
    public static MinecraftServer createWorld(Path worldFolder) {
        MinecraftServer server = new MinecraftServer(worldFolder);
        ServerPlayer serverPlayer = new ServerPlayer(server.overworld());
        // Vanilla's offline UUID hashes "OfflinePlayer:" plus the name; this one hashes the name
        // alone, so the two differ.
        serverPlayer.setUUID(UUID.nameUUIDFromBytes("Player".getBytes()));
        server.addPlayer(serverPlayer);

        Minecraft client = Minecraft.getInstance();
        client.disconnect();
        client.singleplayerServer = server;
        client.level = new ClientLevel(server.overworld());
        client.player = new LocalPlayer(client.level);
        client.player.setUUID(serverPlayer.getUUID());
        client.getModelManager().bakeAll();
        return server;
    }

    /** One game tick: the server, then the client, then one client frame. */
    public static void tick(MinecraftServer server) {
        server.tickServer();
        Minecraft client = Minecraft.getInstance();
        client.tick();
        client.gameRenderer.render();
    }
}
