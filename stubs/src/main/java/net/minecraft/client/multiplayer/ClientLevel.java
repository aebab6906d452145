// Stand-in for Minecraft's ClientLevel: the client's view of the one world, sharing the server level's contents.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ServerLevel source) {
        super(source.contents());
    }

    @Override
    public boolean isClientSide() {
        return true;
    }
}
