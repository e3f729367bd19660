/*
 * Runs the world rules in WorldInGame by method name through GameHarness.inGame, one method per
 * test, after bringing the game to its menu once for the whole class.
 */
package dream.game;

import org.junit.BeforeClass;
import org.junit.Test;

public class WorldRulesTest {
	@BeforeClass
	public static void start() throws Exception {
		// Runs once before all four tests, so they share one running game.
		GameHarness.startAtMenu();
	}

	@Test
	public void movesAreRefusedAtTheBordersAndWhileASegmentSlides() throws Throwable {
		GameHarness.inGame(WorldInGame.class, "movesAreRefusedAtTheBordersAndWhileASegmentSlides");
	}

	@Test
	public void aSlideCarriesTheCharactersOfItsSegment() throws Throwable {
		GameHarness.inGame(WorldInGame.class, "aSlideCarriesTheCharactersOfItsSegment");
	}

	@Test
	public void anIconLandsExactlyOneCellOn() throws Throwable {
		GameHarness.inGame(WorldInGame.class, "anIconLandsExactlyOneCellOn");
	}

	@Test
	public void theRevealAndTheResetFlipTheMapState() throws Throwable {
		GameHarness.inGame(WorldInGame.class, "theRevealAndTheResetFlipTheMapState");
	}
}
