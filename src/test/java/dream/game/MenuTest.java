/*
 * Drives the main menu through the emulator with keys and taps, then checks the canvas fields: the
 * cursor wrap, the sound toggle and its saved value, paging in help and about, the exit slot, and
 * the purchase gate before start. Each test calls startAtMenu, which ends any running MIDlet and
 * starts a new one, so no test relies on the state another test leaves behind.
 */
package dream.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends GameHarness {
	@Test
	public void upAndDownWrapAndATapFlashesTheSlotThenActs() throws Exception {
		startAtMenu();
		// From slot 0, UP wraps to the last slot, 4, and DOWN wraps back to 0.
		press(UP);
		assertEquals(4, number("menuIndex"));
		press(DOWN);
		assertEquals(0, number("menuIndex"));
		// the fourth slot, about: slots are 40 px high from y 20
		tap(160, 160);
		assertTrue((Boolean) get("transitionActive"));
		// The tap does not act at once: it first starts a transition with image 56, and only after
		// that does the state become 14.
		assertEquals(56, number("transitionImageId"));
		awaitState(14);
	}

	@Test
	public void theSoundSlotTogglesTheMusicAndTheMenuTakesTheSavedSetting() throws Exception {
		startAtMenu();
		press(DOWN);
		press(FIRE);
		assertFalse((Boolean) get("soundOn"));
		assertFalse((Boolean) get(gameClass("dream.game.SoundPlayer"), "enabled"));
		get("saveSystem").getClass().getMethod("save").invoke(get("saveSystem"));
		set("soundOn", true);
		press(DOWN);
		press(FIRE);
		awaitState(21);
		press(SOFT_RIGHT);
		awaitState(6);
		// soundOn was set true only in memory after the save with sound off, so reading false here
		// shows that the menu reloads the saved setting.
		assertFalse("the saved setting", (Boolean) get("soundOn"));
		press(UP);
		press(FIRE);
		assertTrue((Boolean) get("soundOn"));
		assertTrue((Boolean) get(gameClass("dream.game.SoundPlayer"), "enabled"));
		// a new track closes the player of the one before
		Object music = get("soundManager"), before = read(music, "player");
		music.getClass().getMethod("play", int.class, boolean.class).invoke(music, 0, true);
		// A Player state of 0 is CLOSED in the MMAPI Player interface.
		assertEquals(0, gameClass("javax.microedition.media.Player").getMethod("getState").invoke(before));
	}

	@Test
	public void helpPagesAndWrapsAndAboutStartsOnItsFirstPage() throws Throwable {
		startAtMenu();
		press(DOWN);
		press(DOWN);
		press(FIRE);
		awaitState(21);
		Object font = get(gameClass("unnamed.Config"), "font");
		int pages = (Integer) call("dream.game.GameCanvas", "countPages", get("helpLines"), 160, font);
		// Help needs more than one page, so that SOFT_LEFT can be seen stepping through pages and
		// wrapping back to 0 after the last one.
		assertTrue(pages > 1);
		for (int page = 1; page < pages; page++) {
			press(SOFT_LEFT);
			assertEquals(page, number("scrollIndex"));
		}
		press(SOFT_LEFT);
		assertEquals(0, number("scrollIndex"));
		press(SOFT_LEFT);
		press(SOFT_RIGHT);
		awaitState(6);
		press(DOWN);
		press(FIRE);
		awaitState(14);
		assertEquals(0, number("scrollIndex"));
		// the back button in the bottom-right corner
		tap(310, 230);
		awaitState(6);
	}

	@Test
	public void theLastSlotEndsTheMidlet() throws Exception {
		startAtMenu();
		press(UP);
		// The key is never released, because once the MIDlet ends, display() returns null and a
		// keyReleased call would fail on it.
		display().keyPressed(FIRE);
		await("the MIDlet to end", () -> get(gameClass("dream.game.GameMIDlet"), "instance") == null);
	}

	@Test
	public void startStaysLockedWhileEverySendFails() throws Exception {
		startAtMenu();
		press(FIRE);
		assertTrue((Boolean) get("menuActive"));
		assertEquals(1, number("menuScreen"));
		assertEquals(" Carrier: Demo Mobile, one unit per message.", read(get("shop"), "carrier"));
		press(SOFT_LEFT);
		// Each send attempt leads to screen 27 and leaves shopCount at 0. SOFT_RIGHT first steps
		// back to screen 1, then out to the menu.
		await("the retry screen", () -> number("menuScreen") == 27);
		assertEquals(0, number("shopCount"));
		press(SOFT_LEFT);
		await("the retry screen again", () -> number("menuScreen") == 27);
		press(SOFT_RIGHT);
		assertEquals(1, number("menuScreen"));
		press(SOFT_RIGHT);
		awaitState(6);
		assertFalse((Boolean) get("menuActive"));
		assertEquals(0, number("shopCount"));
		set("shopCount", 2);
		// With shopCount set to 2 by reflection, the same FIRE now passes the gate into state 20.
		press(FIRE);
		awaitState(20);
	}

	@Test
	public void savedValuesAreReadBack() throws Throwable {
		startAtMenu();
		// Runs in the game's loader, so the SaveManager and the GameCanvas statics it checks are
		// the ones the running game uses.
		inGame(MenuInGame.class, "savesAndLoads");
	}
}
