/*
 * Runs each PlayInGame body inside the game's class loader after one menu start shared by all
 * tests in the class, so probes, maps and sprites come from the classes the emulator loaded; when
 * a body fails, its own cause is rethrown.
 */
package dream.game;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayRulesTest {
	@BeforeClass
	public static void start() throws Exception {
		// The game must be running so that GameHarness.loader is set before any inGame call.
		GameHarness.startAtMenu();
	}

	@Test
	public void collisionNeedsOverlapAndArea() throws Throwable {
		GameHarness.inGame(PlayInGame.class, "collisionNeedsOverlapAndArea");
	}

	@Test
	public void boundsMirrorUnderFlips() throws Throwable {
		GameHarness.inGame(PlayInGame.class, "boundsMirrorUnderFlips");
	}

	@Test
	public void theMapIsAssembledAroundTheEmptyCell() throws Throwable {
		GameHarness.inGame(PlayInGame.class, "theMapIsAssembledAroundTheEmptyCell");
	}

	@Test
	public void wallsAndUnmatchedEdgesStopAWalk() throws Throwable {
		GameHarness.inGame(PlayInGame.class, "wallsAndUnmatchedEdgesStopAWalk");
	}

	@Test
	public void aFallLandsOnSolidAndOneWayCells() throws Throwable {
		GameHarness.inGame(PlayInGame.class, "aFallLandsOnSolidAndOneWayCells");
	}

	@Test
	public void aNewLineTypesFromItsFirstCharacter() throws Throwable {
		GameHarness.inGame(PlayInGame.class, "aNewLineTypesFromItsFirstCharacter");
	}
}
