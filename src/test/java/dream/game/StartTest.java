/*
 * Starts the MIDlet, checks that its canvas is on screen, and reaches the menu from state 5 with
 * FIRE.
 */
package dream.game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameHarness {
	@Test
	public void showsTheLogoThenTheSplashThenTheMenuAfterAKey() throws Exception {
		startGame();
		assertTrue(canvas.isInstance(display().getCurrent()));
		awaitState(5);
		press(FIRE);
		awaitState(6);
	}
}
