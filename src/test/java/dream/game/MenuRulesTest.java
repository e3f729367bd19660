/*
 * Checks helper methods of the game by reflection after one menu start shared by the whole class:
 * text wrapping, degree sine, key-code mapping and page counting. Every call goes through
 * GameHarness.call, so it reaches methods of the classes the emulator loaded, private ones too,
 * and measures with the font held by unnamed.Config in that loader.
 */
package dream.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuRulesTest extends GameHarness {
	static Object font;

	@BeforeClass
	public static void start() throws Exception {
		startAtMenu();
		// The font comes from the game's loader, so wrapText and stringWidth measure with the same
		// font object the game uses.
		font = get(gameClass("unnamed.Config"), "font");
	}

	static String[] wrap(String text, int width) throws Throwable {
		return (String[]) call("dream.game.ImageUtil", "wrapText", text, width, font);
	}

	@Test(timeout = 60000)
	public void wrapTextBreaksAtBothKindsOfNewlineAndCutsByWidth() throws Throwable {
		assertArrayEquals(new String[] {"ab", "cd", "ef"}, wrap("ab\\ncd\nef", 1000));
		// With the width of "aaa", each line holds exactly three characters, so seven characters
		// split into 3, 3 and 1.
		int width = (Integer) font.getClass().getMethod("stringWidth", String.class).invoke(font, "aaa");
		assertArrayEquals(new String[] {"aaa", "aaa", "a"}, wrap("aaaaaaa", width));
		assertEquals(0, wrap("", 100).length);
		assertArrayEquals("a glyph wider than the line", new String[] {"W", "W"}, wrap("WW", 1));
	}

	@Test
	public void sinDegreesCoversEveryQuadrantAndNegativeAngles() throws Throwable {
		// Each pair is an angle and the expected result: 90 gives 256, and angles outside 0..360
		// match their equivalent inside it, so 450 matches 90 and -210 matches 150.
		int[][] cases = {{0, 0}, {30, 127}, {90, 256}, {150, 127}, {180, 0}, {210, -127}, {270, -256},
				{330, -127}, {360, 0}, {450, 256}, {-30, -127}, {-90, -256}, {-210, 127}};
		for (int[] c : cases) assertEquals("sin " + c[0], c[1], call("dream.game.GameCanvas", "sinDegrees", c[0]));
	}

	@Test
	public void keysMapToLogicalKeys() throws Throwable {
		int[][] cases = {{SOFT_LEFT, 18}, {SOFT_RIGHT, 19}, {FIRE, 5}, {UP, 1}, {DOWN, 2}, {LEFT, 3}, {RIGHT, 4},
				{'2', 1}, {'8', 2}, {'4', 3}, {'6', 4}, {'5', 5}, {'1', 7}, {'3', 9}, {'x', 0}};
		for (int[] c : cases) assertEquals("key " + c[0], (byte) c[1], call("dream.game.GameCanvas", "mapKeyCode", c[0]));
	}

	@Test
	public void pagesRoundUp() throws Throwable {
		int height = (Integer) font.getClass().getMethod("getHeight").invoke(font);
		// 25 lines on pages of 10 lines need 3 pages, while 20 lines fill exactly 2.
		assertEquals(3, call("dream.game.GameCanvas", "countPages", new String[25], 10 * height, font));
		assertEquals(2, call("dream.game.GameCanvas", "countPages", new String[20], 10 * height, font));
	}
}
