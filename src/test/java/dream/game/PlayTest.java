/*
 * Plays through levels in the emulator with keys and taps. The tests cover the level select with
 * its page and cell locks, the map and sprites loaded for a level, the intro dialogue, walking and
 * jumping, the key and door that lead to the next level with its music and a save, game over when
 * the timer runs out, and the ending after level 30. Level and purchase values are set by
 * reflection and saved, so the level select offers the pages each test needs.
 */
package dream.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;

public class PlayTest extends GameHarness {
	@Test
	public void levelSelectOffersUnlockedPagesAndCells() throws Throwable {
		startAtMenu();
		set("level", 14);
		get("saveSystem").getClass().getMethod("save").invoke(get("saveSystem"));
		set("shopCount", 2);
		press(FIRE);
		awaitState(20);
		// With level 14 saved, two pages are open, so DOWN goes from page 0 to 1 and back to 0.
		press(DOWN);
		assertEquals(1, number("levelPage"));
		press(DOWN);
		assertEquals(0, number("levelPage"));
		press(FIRE);
		press(LEFT);
		press(LEFT);
		// Page 0 is full, so LEFT from cell 0 wraps to 9 and then moves to 8.
		assertEquals(8, number("levelCursor"));
		press(SOFT_RIGHT);
		press(UP);
		assertEquals(1, number("levelPage"));
		press(FIRE);
		assertEquals(1, number("levelMode"));
		assertEquals("the full page's cursor comes onto an unlocked cell", 3, number("levelCursor"));
		// On page 1 only cells 0..3 are open, so RIGHT from 3 wraps to 0, steps up to 3, and wraps
		// again; LEFT from 0 wraps to 3.
		press(RIGHT);
		for (int cell = 1; cell < 4; cell++) {
			press(RIGHT);
			assertEquals(cell, number("levelCursor"));
		}
		press(RIGHT);
		assertEquals(0, number("levelCursor"));
		press(LEFT);
		assertEquals(3, number("levelCursor"));
		press(DOWN);
		// DOWN leaves the cursor at 3 because the row below on this page is locked.
		assertEquals(3, number("levelCursor"));
		tap(20, 20);
		assertEquals("back to the pages", 0, number("levelMode"));
		press(FIRE);
		// a locked cell of the second row, then the second cell of the first row
		tap(60, 135);
		assertEquals(20, state());
		tap(124, 75);
		awaitState(13);
		// Levels are numbered page*10+cell+1, so the second cell of page 1 is level 12.
		assertEquals(12, number("level"));
	}

	@Test
	public void levelSelectReachesOnlyPagesWithAnUnlockedLevel() throws Throwable {
		startAtMenu();
		set("level", 30);
		set("shopCount", 2);
		get("saveSystem").getClass().getMethod("save").invoke(get("saveSystem"));
		press(FIRE);
		awaitState(20);
		// Level 30 opens three pages, so DOWN cycles through 1, 2 and back to 0.
		for (int page : new int[] {1, 2, 0}) {
			press(DOWN);
			assertEquals(page, number("levelPage"));
		}
		press(UP);
		press(FIRE);
		press(LEFT);
		assertEquals("page 2 offers ten cells", 9, number("levelCursor"));
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		awaitState(6);
		set("level", 10);
		get("saveSystem").getClass().getMethod("save").invoke(get("saveSystem"));
		press(FIRE);
		awaitState(20);
		press(DOWN);
		// With level 10 saved, only page 0 holds an open level, so DOWN stays on it.
		assertEquals("one page", 0, number("levelPage"));
	}

	@Test
	public void loadingBuildsTheMapAndTheGroupsEffects() throws Throwable {
		toLevel(12);
		// toLevel stops with the map in state 1, the world view, with the hero, key and door
		// placed at the pixel x values this level gives them.
		assertEquals(1, mapState());
		assertEquals(20, mapStatic("mapWidth"));
		assertEquals(16, mapStatic("mapHeight"));
		assertEquals((byte) -1, call("unnamed.TileMap", "tileAtGrid", 0, 8));
		assertEquals(48, hero("posX"));
		assertEquals(448, read(get("keySprite"), "posX"));
		assertEquals(576, read(get("doorSprite"), "posX"));
		assertNotNull(get("ballSprites"));
		assertNotNull(get("fogImage"));
		assertNull(get("leafSprite"));
	}

	@Test
	public void theIntroTypesTalksAndEndsInPlay() throws Exception {
		toLevel(1);
		await("the first line of the dialogue", () -> number("dialogTick") == 21 && (Boolean) read(get("dialogBox"), "finished"));
		press(FIRE);
		assertEquals(1, number("dialogStep"));
		press(SOFT_RIGHT);
		awaitState(13);
	}

	@Test
	public void theHeroWalksBothWaysAndJumps() throws Exception {
		toPlay(3);
		int scroll = (Integer) mapStatic("scrollX");
		holdUntil(RIGHT, "a walk right", () -> hero("posX") > 150);
		// The map scroll must follow the hero rightward as it walks past x 150.
		assertTrue((Integer) mapStatic("scrollX") > scroll);
		// Waiting for momentum 0 keeps leftover speed from carrying into the next walk or jump.
		await("the walk to settle", () -> (Integer) read(get("heroSprite"), "momentum") == 0);
		int x = hero("posX");
		holdUntil(LEFT, "a walk left", () -> hero("posX") < x - 30);
		await("the walk to settle", () -> (Integer) read(get("heroSprite"), "momentum") == 0);
		int single = jumpHeight(UP, 0);
		int repeated = jumpHeight(UP, UP);
		assertTrue(single > 20);
		assertTrue("a second jump in the air is smaller", repeated > 0 && repeated < single);
		assertTrue(jumpHeight('1', 0) > 20);
		assertTrue(jumpHeight('3', 0) > 20);
	}

	/**
	 * Presses the key and returns the height reached; with a second key, pressed while falling,
	 * returns the height that the second jump adds.
	 */
	static int jumpHeight(int key, int again) {
		// Ground level is y 191, where toPlay leaves the hero, so the jump height is 191 minus the
		// smallest y seen. For a second key, the y at frame 20 is recorded, and added is the most
		// the hero rises above it.
		int top = 191, pressedAt = 0, added = 0;
		display().keyPressed(key);
		display().keyReleased(key);
		for (int frame = 0; frame < 80; frame++) {
			frames(1);
			int y = hero("posY");
			top = Math.min(top, y);
			if (frame == 20 && again != 0) {
				display().keyPressed(again);
				display().keyReleased(again);
				pressedAt = y;
			}
			if (pressedAt > 0) added = Math.max(added, pressedAt - y);
		}
		// The 80 frames must be enough for the hero to land again, or the heights would be cut
		// short.
		assertEquals("lands again", 191, hero("posY"));
		return again == 0 ? 191 - top : added;
	}

	@Test
	public void theKeyOpensTheDoorAndTheNextLevelLoadsWithItsGroupsMusicAndIsSaved() throws Throwable {
		toPlay(10);
		Vector<Object> music = new Vector<>();
		LoggerAppender appender = event -> music.add(event.getData());
		// Resource tracing with a log appender collects the names the emulator loads, so the test
		// can see which music file comes with the new level.
		MIDletResourceLoader.traceResourceLoading = true;
		Logger.addAppender(appender);
		holdUntil(RIGHT, "the key", () -> get("keySprite") == null);
		// The last entity added is the key's effect, of type 0, and its age must increase as it
		// rises.
		Object effect = ((Vector<?>) get("mapEntities")).lastElement();
		assertEquals(0, read(effect, "type"));
		await("the key effect to rise", () -> (Integer) read(effect, "age") > 3);
		holdUntil(RIGHT, "the door", () -> state() == 15);
		awaitState(13);
		Logger.removeAppender(appender);
		MIDletResourceLoader.traceResourceLoading = false;
		assertEquals(11, number("level"));
		// retainAll keeps only the two level tracks, in load order, so the last entry is the music
		// loaded most recently.
		music.retainAll(Arrays.asList("/Snd/level1.mid", "/Snd/level2.mid"));
		assertEquals("/Snd/level2.mid", music.lastElement());
		set("level", 0);
		get("saveSystem").getClass().getMethod("load").invoke(get("saveSystem"));
		// Clearing level and then loading gives 11 again, which shows the door saved the new
		// level.
		assertEquals(11, number("level"));
	}

	@Test
	public void theTimerRunsOutIntoGameOver() throws Exception {
		toPlay(3);
		set("timerStep", 14);
		set("timerFrames", 160);
		// With timerStep and timerFrames set near the end, the game soon requests state 19, with
		// the timer on cell 15.
		awaitState(19);
		Object timer = get("timerSprite");
		assertEquals(15, read(timer, "animIndex"));
		// the HUD steps the timer's last cell on the frame that requests game over
		timer.getClass().getMethod("advanceStep").invoke(timer);
		awaitState(6);
	}

	@Test
	public void theLastDoorLeadsToTheEnding() throws Exception {
		toPlay(30);
		holdUntil(RIGHT, "the key", () -> get("keySprite") == null);
		// Level 30's door leads to state 17 rather than 15.
		holdUntil(RIGHT, "the door", () -> state() == 17);
		awaitState(17);
		// Each round of SOFT_RIGHT and FIRE moves dialogStep up by one; after seven rounds,
		// endImage is set.
		for (int step = 1; step <= 7; step++) {
			press(SOFT_RIGHT);
			press(FIRE);
			assertEquals(step, number("dialogStep"));
		}
		frames(3);
		assertNotNull(get("endImage"));
		press(SOFT_RIGHT);
		press(FIRE);
		awaitState(6);
	}
}
