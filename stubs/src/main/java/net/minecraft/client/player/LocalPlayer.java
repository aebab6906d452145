// Stand-in for Minecraft's LocalPlayer: the player on this client, with its hotbar slot and overlay messages.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final List<Component> overlayMessages = new ArrayList<>();
    private int selectedSlot;

    public LocalPlayer(ClientLevel level) {
        super(level);
    }

    public void sendOverlayMessage(Component message) {
        overlayMessages.add(message);
    }

    public List<Component> overlayMessages() {
        return List.copyOf(overlayMessages);
    }

    public int getSelectedSlot() {
        return selectedSlot;
    }

    public void setSelectedSlot(int slot) {
        this.selectedSlot = Math.floorMod(slot, 9);
    }
}
