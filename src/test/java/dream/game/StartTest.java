package dream.game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameHarness {
	@Test
	public void showsTheCanvasAndLeavesTheLogo() throws Exception {
		startGame();
		assertTrue(canvas.isInstance(display().getCurrent()));
		await("the logo to pass", () -> state() == 5);
	}
}
