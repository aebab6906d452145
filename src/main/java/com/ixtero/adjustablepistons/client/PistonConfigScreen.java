/*
 * Client screen for one piston's length, push limit, rider toggle and water toggle. Each change
 * updates local fields, clamps them as the server updates do, mirrors the length into
 * ClientPistonLengths and sends all settings in one SetPistonConfigPayload; server replies come in
 * through updateFromServer and lock changes through updateMovementLock. A static reference to the
 * last constructed screen lets packet handlers find it by position through activeFor until removed
 * clears it. A static copy slot outlives the screen so settings can be pasted onto another piston.
 */
package com.ixtero.adjustablepistons.client;

import com.ixtero.adjustablepistons.EmberAdjustablePistons;
import com.ixtero.adjustablepistons.PistonPumpData;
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
	/**
	 * Step sizes shared by both numeric rows, one button each, laid out left to right in this
	 * order.
	 */
	private static final int[] STEPS = {-1000, -100, -10, -1, 1, 10, 100, 1000};
	/**
	 * Static, so a copy survives closing this screen and can be pasted into whichever piston is
	 * opened next.
	 */
	private static CopiedSettings copiedSettings;
	/**
	 * The most recently constructed screen; a newer screen replaces it and removed clears it.
	 */
	private static PistonConfigScreen activeScreen;
	private final BlockPos pistonPos;
	/**
	 * All sixteen step buttons, enabled or disabled together by the lock; cleared and refilled on
	 * each init.
	 */
	private final List<Button> numericButtons = new ArrayList<>();
	private int length;
	private int maxLength;
	private int pushLimit;
	private boolean locked;
	private boolean riderEnabled;
	private int pumpMode;
	private Button riderButton;
	private Button pumpButton;
	/**
	 * Status line shown under the help text; an empty string hides it.
	 */
	private String notice = "";

	/**
	 * Inputs are clamped the same way as server updates: maximum at least 1, push limit in
	 * 1..maxLength, pump mode either REMOVE or OFF.
	 */
	public PistonConfigScreen(BlockPos pistonPos, int length, int maxLength, int pushLimit, boolean locked, boolean riderEnabled, int pumpMode) {
		super(Component.literal("Echo Piston"));
		this.pistonPos = pistonPos.immutable();
		this.maxLength = Math.max(EmberAdjustablePistons.MIN_LENGTH, maxLength);
		this.length = EmberAdjustablePistons.clampLength(length, this.maxLength);
		this.pushLimit = Math.max(1, Math.min(this.maxLength, pushLimit));
		this.locked = locked;
		this.riderEnabled = riderEnabled;
		// Any pump mode other than REMOVE becomes OFF, so the toggle only ever switches between these two
		// values.
		this.pumpMode = pumpMode == PistonPumpData.REMOVE ? PistonPumpData.REMOVE : PistonPumpData.OFF;
		activeScreen = this;
	}

	public boolean isFor(BlockPos pos) {
		return pistonPos.equals(pos);
	}

	public static PistonConfigScreen activeFor(BlockPos pos) {
		return activeScreen != null && activeScreen.isFor(pos) ? activeScreen : null;
	}

	/**
	 * Applies the same clamping as the constructor, then stores the new length and maximum in
	 * ClientPistonLengths and refreshes button states and labels; the rider and pump buttons are
	 * null until init has run, hence the checks.
	 */
	public void updateFromServer(int newLength, int newMaximum, int newPushLimit, boolean isLocked, boolean newRiderEnabled, int newPumpMode) {
		maxLength = Math.max(EmberAdjustablePistons.MIN_LENGTH, newMaximum);
		length = EmberAdjustablePistons.clampLength(newLength, maxLength);
		pushLimit = Math.max(1, Math.min(maxLength, newPushLimit));
		locked = isLocked;
		riderEnabled = newRiderEnabled;
		pumpMode = newPumpMode == PistonPumpData.REMOVE ? PistonPumpData.REMOVE : PistonPumpData.OFF;
		ClientPistonLengths.set(pistonPos, length, maxLength);
		for (Button button : numericButtons) button.active = !locked;
		if (riderButton != null) riderButton.setMessage(riderLabel());
		if (pumpButton != null) pumpButton.setMessage(pumpLabel());
	}

	/**
	 * Only the lock flag and step-button states change; the values and labels stay as they are.
	 */
	public void updateMovementLock(boolean movementLocked) {
		locked = movementLocked;
		for (Button button : numericButtons) button.active = !locked;
	}

	@Override
	protected void init() {
		numericButtons.clear();
		int center = width / 2;
		// The panel is 278 pixels tall, centered but never closer than 4 pixels to the top: height
		// 400 gives top 61, height 200 gives 4.
		int top = Math.max(4, (height - 278) / 2);

		// Length row at top+42 and push-limit row 40 pixels lower; eight 41-wide buttons spaced 45
		// apart run from center-178 to center+178.
		addStepRow(center, top + 42, true);
		addStepRow(center, top + 82, false);

		riderButton = addRenderableWidget(Button.builder(riderLabel(), button -> {
			riderEnabled = !riderEnabled;
			button.setMessage(riderLabel());
			sendSettings();
		}).bounds(center - 178, top + 112, 172, 20).build());
		pumpButton = addRenderableWidget(Button.builder(pumpLabel(), button -> {
			pumpMode = pumpMode == PistonPumpData.REMOVE ? PistonPumpData.OFF : PistonPumpData.REMOVE;
			button.setMessage(pumpLabel());
			sendSettings();
		}).bounds(center + 6, top + 112, 172, 20).build());

		addRenderableWidget(Button.builder(Component.literal("Copy settings"), button -> {
			// Stores values already clamped for this piston; pasting clamps them again to the
			// target's maximum.
			copiedSettings = new CopiedSettings(length, pushLimit, riderEnabled, pumpMode);
			notice = "Copied. Open another piston and press Paste.";
		}).bounds(center - 178, top + 138, 172, 20).build());
		Button paste = addRenderableWidget(Button.builder(Component.literal("Paste settings"), button -> {
			pasteSettings();
		}).bounds(center + 6, top + 138, 172, 20).build());
		// Enabled from the copy slot at init time; a copy made on this screen does not enable it
		// until init runs again.
		paste.active = copiedSettings != null;
		addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose()).bounds(center - 60, top + 248, 120, 20).build());
	}

	private Component riderLabel() {
		return Component.literal("Move riders: " + (riderEnabled ? "ON" : "OFF"));
	}

	private Component pumpLabel() {
		return Component.literal("Water: " + (pumpMode == PistonPumpData.REMOVE ? "REMOVE" : "KEEP"));
	}

	/**
	 * Clamps length and push limit to this piston's maximum, e.g. a copied push limit of 100 on a
	 * piston with maximum 64 becomes 64. Unlike the step buttons it does not stop when locked: all
	 * four values are still sent, and only the notice text differs.
	 */
	private void pasteSettings() {
		if (copiedSettings == null) return;
		length = EmberAdjustablePistons.clampLength(copiedSettings.length(), maxLength);
		pushLimit = Math.max(1, Math.min(maxLength, copiedSettings.pushLimit()));
		riderEnabled = copiedSettings.riderEnabled();
		pumpMode = copiedSettings.pumpMode();
		// Both buttons exist here, because the paste button that calls this is itself created in
		// init.
		riderButton.setMessage(riderLabel());
		pumpButton.setMessage(pumpLabel());
		ClientPistonLengths.set(pistonPos, length, maxLength);
		notice = locked ? "Toggles pasted; retract for length/push." : "Settings pasted.";
		sendSettings();
	}

	private void addStepRow(int center, int y, boolean lengthRow) {
		int x = center - 178;
		for (int step : STEPS) {
			String label = step > 0 ? "+" + step : Integer.toString(step);
			// lengthRow and step are captured per button, so each button applies its own delta to
			// its own row.
			Button button = Button.builder(Component.literal(label), ignored -> {
				if (lengthRow) adjustLength(step);
				else adjustPushLimit(step);
			}).bounds(x, y, 41, 20).build();
			// Reflects the lock at init time; later lock changes reach the button through
			// numericButtons.
			button.active = !locked;
			numericButtons.add(addRenderableWidget(button));
			x += 45;
		}
	}

	/**
	 * Returns without sending when clamping leaves the value unchanged, e.g. pressing +1000 while
	 * already at the maximum.
	 */
	private void adjustLength(int delta) {
		if (locked) return;
		int next = EmberAdjustablePistons.clampLength(length + delta, maxLength);
		if (next == length) return;
		length = next;
		ClientPistonLengths.set(pistonPos, length, maxLength);
		sendSettings();
	}

	private void adjustPushLimit(int delta) {
		if (locked) return;
		// Keeps the push limit in 1..maxLength: at 5 with maximum 64, -10 gives max(1, min(64,
		// -5)) = 1.
		int next = Math.max(1, Math.min(maxLength, pushLimit + delta));
		if (next == pushLimit) return;
		pushLimit = next;
		sendSettings();
	}

	/**
	 * Every change sends all four settings together, so a single toggle also resends the current
	 * length and push limit.
	 */
	private void sendSettings() {
		ClientPlayNetworking.send(new SetPistonConfigPayload(pistonPos, length, pushLimit, riderEnabled, pumpMode));
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// Panel and text are drawn first; super then draws the widgets on top.
		this.extractTransparentBackground(graphics);
		int center = width / 2;
		int top = Math.max(4, (height - 278) / 2);
		// A 408 by 278 panel around the horizontal center, using the same top as init so text
		// lines up with the buttons.
		graphics.fill(center - 204, top, center + 204, top + 278, 0xD0181B22);
		graphics.outline(center - 204, top, 408, 278, 0xFF7EC8FF);
		graphics.centeredText(font, title, center, top + 9, 0xFFFFFFFF);
		graphics.centeredText(font, Component.literal("Length: " + length + " / " + maxLength), center, top + 27, 0xFFE8F6FF);
		graphics.centeredText(font, Component.literal("Push limit: " + pushLimit + " / " + maxLength), center, top + 67, 0xFFE8F6FF);
		graphics.centeredText(font, Component.literal("Settings save per piston; Copy/Paste includes toggles."), center, top + 169, 0xFFB8C7D1);
		if (locked) {
			graphics.centeredText(font, Component.literal("Retract for length or push-limit changes."), center, top + 187, 0xFFFF9A7A);
		} else {
			graphics.centeredText(font, Component.literal("Push limit = maximum blocks in the selected moving build."), center, top + 187, 0xFFB8C7D1);
		}
		graphics.centeredText(font, Component.literal("Turns: route marker ahead plus one beside it."), center, top + 205, 0xFFB8C7D1);
		if (!notice.isEmpty()) graphics.centeredText(font, Component.literal(notice), center, top + 223, 0xFF9FE3A8);
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
	}

	@Override
	public void removed() {
		// Clears the shared reference only if a newer screen has not already replaced it.
		if (activeScreen == this) activeScreen = null;
		super.removed();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void onClose() {
		minecraft.setScreenAndShow(null);
	}

	private record CopiedSettings(int length, int pushLimit, boolean riderEnabled, int pumpMode) {
	}
}
