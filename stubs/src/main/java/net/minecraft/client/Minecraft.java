// Stand-in for Minecraft's client: the one client of the stand-in game, bound to the integrated server's level; nothing reaches a real screen.
package net.minecraft.client;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class Minecraft extends BlockableEventLoop<Runnable> {
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public LocalPlayer player;
    public HitResult hitResult;
    public Screen screen;
    public MinecraftServer singleplayerServer;
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final GameRenderer gameRenderer = new GameRenderer(this);
    private final ModelManager modelManager = new ModelManager();
    private int guiWidth = 427;
    private int guiHeight = 240;

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public int getGuiWidth() {
        return guiWidth;
    }

    public int getGuiHeight() {
        return guiHeight;
    }

    /** Closes the open screen, then opens the new one (null for none) at the GUI size. */
    public void setScreenAndShow(Screen newScreen) {
        if (screen != null) {
            screen.removed();
        }
        screen = newScreen;
        if (newScreen != null) {
            newScreen.init(guiWidth, guiHeight);
        }
    }

    /** One client tick: the end-of-tick handlers run. */
    public void tick() {
        // Only END_CLIENT_TICK fires here; the game also fires START_CLIENT_TICK and runs a full
        // client tick.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** The use key was pressed. */
    public void pressUseKey() {
        startUseItem();
    }

    /**
     * Uses the held item on the block under the crosshair, main hand first: the use-block callbacks
     * and the item on this side, then the same on the server for this client's player.
     */
    private void startUseItem() {
        if (player == null || level == null || !(hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) {
            return;
        }
        ServerPlayer serverPlayer = singleplayerServer == null ? null : singleplayerServer.getPlayer(player.getUUID());
        // Unlike the game, a hand whose block use passes never falls back to using the item in the
        // air.
        for (InteractionHand hand : InteractionHand.values()) {
            InteractionResult result = UseBlockCallback.EVENT.invoker().interact(player, level, hand, hit);
            if (result == InteractionResult.PASS) {
                useOnServer(serverPlayer, hand, hit);
                ItemStack stack = player.getItemInHand(hand);
                result = stack.isEmpty() ? InteractionResult.PASS : stack.getItem().useOn(new UseOnContext(level, player, hand, hit));
            } else if (result.consumesAction()) {
                useOnServer(serverPlayer, hand, hit);
            }
            if (result.consumesAction()) {
                return;
            }
        }
    }

    /** The use packet: the server's copy of the player uses the same hand, sneaking as this one is. */
    private void useOnServer(ServerPlayer serverPlayer, InteractionHand hand, BlockHitResult hit) {
        if (serverPlayer != null) {
            serverPlayer.setItemInHand(hand, player.getItemInHand(hand));
            serverPlayer.setShiftKeyDown(player.isShiftKeyDown());
            serverPlayer.gameMode.useItemOn(hand, hit);
        }
    }

    /** Leaves the world: no level, no player. */
    public void disconnect() {
        setScreenAndShow(null);
        level = null;
        player = null;
        hitResult = null;
    }
}
