/*
 * Drives the running game through GameHarness to check the world view and its slides, the fall and
 * respawn, the pause menu, the level one and two tips, and the pause when the canvas is hidden.
 * Each test reaches a level or play, feeds presses, taps and frames, then polls game fields by
 * name until a condition holds.
 */
package dream.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class WorldTest extends GameHarness {
	/**
	 * Reads the map view's cursor, the cell index the tests wait on after a slide.
	 */
	static int cursor() {
		return (Integer) read(get("mapView"), "cursor");
	}

	/**
	 * Waits until a dialogue box exists and reports finished, so the next FIRE press is sent only
	 * after the line is fully typed.
	 */
	static void awaitDialogueTyped() {
		await("the line typed out", () -> get("dialogBox") != null && (Boolean) read(get("dialogBox"), "finished"));
	}

	@Test
	public void theWorldViewTogglesAndSlidesSegmentsWithWhatStandsOnThem() throws Exception {
		toLevel(3);
		assertEquals(1, mapState());
		press(SOFT_RIGHT);
		await("play", () -> mapState() == 0 && hero("posY") == 191);
		display().keyPressed(FIRE);
		Set<Integer> steps = new HashSet<>();
		// Collects each reveal step seen while the state is 2, so the check can confirm step 4 was
		// drawn on some frame.
		await("the world view", () -> {
			if (mapState() == 2) steps.add(number("snapshotStep"));
			return mapState() == 1;
		});
		display().keyReleased(FIRE);
		assertTrue("the reveal draws one step a frame: " + steps, steps.contains(4));
		press(DOWN);
		await("the start segment in the empty cell", () -> cursor() == 0);
		// The start segment slid one cell down and carried the hero: 191 + 256 = 447.
		assertEquals(191 + 256, hero("posY"));
		press(RIGHT);
		assertEquals("no cell left of the gap", 0, cursor());
		// a tap on the icon right of the gap
		tap(200, 60);
		await("the key's segment in the gap", () -> cursor() == 1);
		// The key and door slid with their segment, each 320 to the left: 448 to 128 and 576 to
		// 256.
		assertEquals(448 - 320, read(get("keySprite"), "posX"));
		assertEquals(576 - 320, read(get("doorSprite"), "posX"));
	}

	@Test
	public void fallingOutOfTheMapRespawnsTheHeroAtTheStart() throws Exception {
		toLevel(3);
		press(DOWN);
		await("the start segment in the empty cell", () -> cursor() == 0);
		press(SOFT_RIGHT);
		await("play", () -> mapState() == 0 && hero("posY") == 447);
		holdUntil(RIGHT, "the fall through the hole", () -> mapState() == 3);
		await("play again", () -> mapState() == 0);
		// The respawn puts the hero back at x 48, the start.
		assertEquals(48, hero("posX"));
		await("the landing", () -> hero("posY") == 447);
	}

	@Test
	public void pauseResumesTogglesSoundAndLeaves() throws Exception {
		toPlay(3);
		tap(20, 20);
		assertTrue((Boolean) get("pausedMenu"));
		press(DOWN);
		press(FIRE);
		assertFalse((Boolean) get("soundOn"));
		press(UP);
		press(FIRE);
		assertFalse((Boolean) get("pausedMenu"));
		press(SOFT_LEFT);
		assertTrue((Boolean) get("pausedMenu"));
		press(SOFT_RIGHT);
		assertFalse((Boolean) get("pausedMenu"));
		press(SOFT_LEFT);
		press(DOWN);
		press(DOWN);
		// The third menu entry leaves the level, which ends in game state 6.
		press(FIRE);
		awaitState(6);
	}

	@Test
	public void levelOneTipsHoldPlayUntilDismissed() throws Exception {
		toLevel(1);
		await("the dialogue", () -> (Integer) get("dialogPhase") == 1);
		press(SOFT_RIGHT);
		awaitState(13);
		await("the movement tip", () -> (Boolean) get("tutorialMoveShown"));
		// While the movement tip shows, holding RIGHT leaves the hero at x 48.
		hold(RIGHT, 6);
		assertEquals(48, hero("posX"));
		awaitDialogueTyped();
		press(FIRE);
		assertFalse((Boolean) get("tutorialMoveShown"));
		holdUntil(RIGHT, "the jump tip", () -> (Boolean) get("tutorialJumpShown"));
		awaitDialogueTyped();
		press(FIRE);
		assertFalse((Boolean) get("tutorialJumpShown"));
		holdUntil(RIGHT, "the key tip", () -> (Boolean) get("tutorialKeyShown"));
		awaitDialogueTyped();
		press(FIRE);
		awaitDialogueTyped();
		press(FIRE);
		assertFalse((Boolean) get("tutorialKeyShown"));
	}

	@Test
	public void levelTwoTipsExplainTheWorldAndEndAtTheDoor() throws Exception {
		toLevel(2);
		// The world tip has four lines, each typed out and then dismissed with FIRE.
		for (int line = 0; line < 4; line++) {
			assertTrue((Boolean) get("tutorialWorldShown"));
			awaitDialogueTyped();
			press(FIRE);
		}
		assertFalse((Boolean) get("tutorialWorldShown"));
		press(SOFT_RIGHT);
		await("play", () -> mapState() == 0);
		holdUntil(RIGHT, "the door's tip", () -> (Boolean) get("tutorialBasicShown"));
		awaitDialogueTyped();
		press(FIRE);
		awaitState(15);
	}

	@Test
	public void hidingTheCanvasPausesAndShowingItClearsHeldKeys() throws Exception {
		toPlay(3);
		display().keyPressed(RIGHT);
		await("a held key", () -> (Integer) get("keysHeld") != 0);
		Object canvas = display().getCurrent();
		// Showing another screen hides the canvas, which must open the pause menu.
		display().getDisplay().setCurrent(new Form("away"));
		await("the pause menu", () -> (Boolean) get(GameHarness.canvas, "pausedMenu"));
		display().getDisplay().setCurrent((javax.microedition.lcdui.Displayable) canvas);
		await("the canvas again", () -> display().getCurrent() == canvas);
		// Two frames let the canvas handle being shown again before the held keys are read.
		frames(2);
		assertEquals(0, number("keysHeld"));
		display().keyReleased(RIGHT);
	}
}
