/*
 * Test bodies, run in the game's loader, that move segments within level 1's 2x2 grid. They check
 * the cursor of the empty cell, the icons that slide on the overview, characters carried along
 * with a segment, and the map state changes made by tickAlternate and tickExpire. Drawing goes to
 * an off-screen 320x240 image, and NOBODY passes three empty character slots.
 */
package dream.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.SlidingIcon;
import unnamed.TileMap;

/** Bodies of WorldRulesTest that run in the game's class loader (see GameHarness.inGame). */
public class WorldInGame {
	static final Character[] NOBODY = new Character[3];
	static final Graphics SCREEN = Image.createImage(320, 240).getGraphics();

	static boolean hasIcon(TileMap map, int cell) {
		// Reads entry 2 of the cell's entity bounds and counts a value above 1 as an icon in that
		// cell.
		return map.getEntityBounds(cell)[2] > 1;
	}

	/** Draws the overview until the sliding icon lands, which moves the empty cell. */
	static void land(TileMap map) {
		int cursor = map.getCursor();
		// Each drawEntities call advances the slide; the loop stops once the cursor changes, or
		// after 30 frames.
		for (int frame = 0; frame < 30 && map.getCursor() == cursor; frame++) map.drawEntities(SCREEN, NOBODY);
	}

	public static void movesAreRefusedAtTheBordersAndWhileASegmentSlides() {
		TileMap map = PlayInGame.levelOne();
		// The gap starts at cell 2, bottom left, so moves to the left and down are refused at the
		// border. UP starts a slide into cell 2, and RIGHT during that slide is refused.
		assertEquals(2, map.getCursor());
		map.moveLeft(NOBODY);
		map.moveDown(NOBODY);
		assertEquals(2, map.getCursor());
		assertEquals(false, hasIcon(map, 2));
		map.moveUp(NOBODY);
		assertEquals(true, hasIcon(map, 2));
		assertEquals(false, hasIcon(map, 0));
		map.moveRight(NOBODY);
		assertEquals("no move while a segment slides", true, hasIcon(map, 3));
		land(map);
		assertEquals(0, map.getCursor());
		// With the gap at cell 0, moves up and left are refused; RIGHT moves the gap to cell 1,
		// where a further RIGHT is refused.
		map.moveUp(NOBODY);
		map.moveLeft(NOBODY);
		assertEquals(0, map.getCursor());
		assertEquals(false, hasIcon(map, 0));
		map.moveRight(NOBODY);
		land(map);
		assertEquals(1, map.getCursor());
		map.moveRight(NOBODY);
		assertEquals(1, map.getCursor());
		assertEquals(false, hasIcon(map, 1));
	}

	public static void aSlideCarriesTheCharactersOfItsSegment() {
		TileMap map = PlayInGame.levelOne();
		Character hero = new Character(0);
		hero.setPosX(48);
		hero.setPosY(191);
		Character key = new Character(11);
		key.setPosX(448);
		key.setPosY(192);
		TileMap.setScroll(0, 0);
		// UP moves the top-left segment down into the gap, so the hero in it drops by 256, which
		// is 8 tiles of 32 px, and marker 5 moves from y 144 to 400. The key, in column 14 of
		// another segment, stays where it is.
		map.moveUp(new Character[] {hero, key, null});
		assertEquals(191 + 256, hero.getPosY());
		assertEquals(48, hero.getPosX());
		assertEquals(192, key.getPosY());
		assertEquals("the camera follows the hero", 256, TileMap.getScrollY());
		assertArrayEquals(new int[] {48, 400}, TileMap.findMarkerPosition(5));
		assertEquals(-1, TileMap.tileAtGrid(0, 0));
		assertEquals(0, TileMap.tileAtGrid(0, 14));
	}

	public static void anIconLandsExactlyOneCellOn() {
		TileMap map = PlayInGame.levelOne();
		SlidingIcon icon = new SlidingIcon(map, 0, 0, 0, Image.createImage(115, 90));
		int[] start = icon.getScreenPosition();
		icon.slideDown();
		for (int frame = 0; frame < 30; frame++) icon.update();
		int[] end = icon.getScreenPosition();
		assertEquals(start[0], end[0]);
		// One slide covers one cell: the 90 px icon height plus 5 px.
		assertEquals(90 + 5, end[1] - start[1]);
		assertEquals("the gap moves to where the icon came from", 0, map.getCursor());
	}

	public static void theRevealAndTheResetFlipTheMapState() {
		TileMap map = PlayInGame.levelOne();
		map.setState(0);
		map.setState(2);
		// From state 2, four ticks keep the state; the fifth switches to 1 because the state
		// before was 0. Starting again from 1, five ticks lead back to 0.
		for (int tick = 0; tick < 4; tick++) map.tickAlternate();
		assertEquals(2, TileMap.getState());
		map.tickAlternate();
		assertEquals("play to the world view", 1, TileMap.getState());
		map.setState(2);
		for (int tick = 0; tick < 5; tick++) map.tickAlternate();
		assertEquals("the world view to play", 0, TileMap.getState());
		GameCanvas.triggerMapReset();
		// After triggerMapReset, the state is 3 after nine expire ticks and returns to 0 on the
		// tenth.
		for (int tick = 0; tick < 9; tick++) map.tickExpire();
		assertEquals(3, TileMap.getState());
		map.tickExpire();
		assertEquals(0, TileMap.getState());
	}
}
