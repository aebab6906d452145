/*
 * Screen for editing one piston's extension length. Step buttons call adjust, which clamps the new
 * length, updates the client cache and sends the value to the server at once. updateFromServer
 * replaces the length and lock state with the server's values and enables or disables the step
 * buttons to match. While locked, both the buttons and adjust refuse changes, and the screen never
 * pauses the game.
 */
package com.ixtero.adjustablepistons.client;

import com.ixtero.adjustablepistons.EmberAdjustablePistons;
import com.ixtero.adjustablepistons.net.SetPistonConfigPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public final class PistonConfigScreen extends Screen {
    private final BlockPos pistonPos;
    /**
     * Holds only the six step buttons so a lock change can toggle them; the Done button stays
     * active.
     */
    private final List<Button> lengthButtons = new ArrayList<>();
    private int length;
    private boolean locked;

    public PistonConfigScreen(final BlockPos pistonPos, final int length, final boolean locked) {
        super(Component.literal("Echo Piston"));
        // An immutable copy keeps the stored position stable even if the caller passed a mutable
        // position, which isFor relies on.
        this.pistonPos = pistonPos.immutable();
        this.length = EmberAdjustablePistons.clampLength(length);
        this.locked = locked;
    }

    public boolean isFor(final BlockPos pos) {
        return this.pistonPos.equals(pos);
    }

    /**
     * Takes the server's values as final; the clamp matches the one used in adjust.
     */
    public void updateFromServer(final int newLength, final boolean isLocked) {
        this.length = EmberAdjustablePistons.clampLength(newLength);
        this.locked = isLocked;
        for (final Button button : this.lengthButtons) {
            button.active = !this.locked;
        }
    }

    @Override
    protected void init() {
        // init runs again when the screen is resized, so the list is emptied before the buttons
        // are recreated; otherwise it would keep references to removed buttons.
        this.lengthButtons.clear();

        final int centerX = this.width / 2;
        final int y = this.height / 2 + 10;

        // Buttons are 46 wide with 5-pixel gaps. The left three span center-154 to center-6 and
        // the right three center+6 to center+154, leaving a 12-pixel gap in the middle.
        addStepButton(centerX - 154, y, 46, "-100", -100);
        addStepButton(centerX - 103, y, 46, "-10", -10);
        addStepButton(centerX - 52, y, 46, "-1", -1);
        addStepButton(centerX + 6, y, 46, "+1", 1);
        addStepButton(centerX + 57, y, 46, "+10", 10);
        addStepButton(centerX + 108, y, 46, "+100", 100);

        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose())
                .bounds(centerX - 50, y + 74, 100, 20)
                .build());
    }

    private void addStepButton(final int x, final int y, final int width, final String label, final int delta) {
        final Button button = Button.builder(Component.literal(label), ignored -> adjust(delta))
                .bounds(x, y, width, 20)
                .build();
        // New buttons take the current lock state.
        button.active = !this.locked;
        this.lengthButtons.add(addRenderableWidget(button));
    }

    /**
     * If clamping yields the current value, for example when the length is already at a limit,
     * nothing is stored or sent. Otherwise the cache is updated before the packet goes out, so
     * readers of ClientPistonLengths see the new value before the server replies.
     */
    private void adjust(final int delta) {
        if (this.locked) {
            return;
        }

        final int next = EmberAdjustablePistons.clampLength(this.length + delta);
        if (next == this.length) {
            return;
        }

        this.length = next;
        ClientPistonLengths.set(this.pistonPos, next);
        ClientPlayNetworking.send(new SetPistonConfigPayload(this.pistonPos, next));
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        this.extractTransparentBackground(graphics);

        final int centerX = this.width / 2;
        final int top = this.height / 2 - 82;

        // The panel is 348 wide (center plus or minus 174) and 190 tall, starting 82 above the
        // screen middle; the text lines are placed by offsets from its top.
        graphics.fill(centerX - 174, top, centerX + 174, top + 190, 0xD0181B22);
        graphics.outline(centerX - 174, top, 348, 190, 0xFF7EC8FF);
        graphics.centeredText(this.font, this.title, centerX, top + 14, 0xFFFFFFFF);

        graphics.centeredText(this.font, Component.literal("Extension length: " + this.length + " / 1000"), centerX, top + 42, 0xFFE8F6FF);

        if (this.locked) {
            graphics.centeredText(this.font, Component.literal("Retract the piston before changing its length."), centerX, top + 70, 0xFFFF9A7A);
        } else {
            graphics.centeredText(this.font, Component.literal("Use the buttons below, then power the piston."), centerX, top + 70, 0xFFB8C7D1);
        }

        graphics.centeredText(this.font, Component.literal("Turns: place one Air Route Marker in the arm path"), centerX, top + 116, 0xFFB8C7D1);
        graphics.centeredText(this.font, Component.literal("and a second marker beside it in the direction to turn."), centerX, top + 130, 0xFFB8C7D1);

        // Called last so the widgets are drawn over the panel and text.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Clears the current screen, returning to the game.
        this.minecraft.setScreenAndShow(null);
    }
}
