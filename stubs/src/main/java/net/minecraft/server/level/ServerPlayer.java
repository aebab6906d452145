// Stand-in for Minecraft's ServerPlayer: the player as the server sees it, with its action-bar messages.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final ServerLevel serverLevel;
    private final List<Component> actionBarMessages = new ArrayList<>();
    public final ServerPlayerGameMode gameMode;

    public ServerPlayer(ServerLevel level) {
        super(level);
        this.serverLevel = level;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    @Override
    public ServerLevel level() {
        return serverLevel;
    }

    /** overlay true shows the message on the action bar, where it is kept; chat is not kept. */
    public void sendSystemMessage(Component message, boolean overlay) {
        if (overlay) {
            actionBarMessages.add(message);
        }
    }

    public List<Component> actionBarMessages() {
        return List.copyOf(actionBarMessages);
    }
}
