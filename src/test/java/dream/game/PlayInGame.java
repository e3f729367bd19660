/*
 * Test bodies that GameHarness.inGame runs inside the emulator's class loader, calling game
 * classes directly. They cover collision and flipped bounds using a probe sprite, the level 1 map
 * built from three segments, the hero walking and falling against tiles, and the typewriter's line
 * stepping. TileMap keeps its map in static fields, so every check that edits cells calls levelOne
 * again first to start from a fresh map.
 */
package dream.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import unnamed.SpriteSet;
import unnamed.TextTypewriter;
import unnamed.TileMap;

/** Bodies of PlayRulesTest that run in the game's class loader (see GameHarness.inGame). */
public class PlayInGame {
	/** probe.sprite: frame 0 spans x -4..10 and y -6..2 around the origin, frame 1 is empty. */
	static Character probe(int frame, int x, int y) {
		Character probe = new Character();
		probe.loadSequence("/probe.sprite");
		probe.setAnimIndex(frame, -1);
		probe.setPosX(x);
		probe.setPosY(y);
		return probe;
	}

	public static void collisionNeedsOverlapAndArea() {
		Character a = probe(0, 100, 100);
		// Frame 0 at (100,100) spans x 96..110 and y 94..102, and at (105,103) it spans x 101..115
		// and y 97..105, so the two overlap; the check is made in both directions.
		assertTrue(a.collidesWith(probe(0, 105, 103)));
		assertTrue(probe(0, 105, 103).collidesWith(a));
		// At x 114 the second probe starts at x 110, exactly where the first ends, so sharing only
		// an edge is not a collision; the same holds for y 108 against the bottom at 102.
		assertFalse("touching sides", a.collidesWith(probe(0, 114, 100)));
		assertFalse("touching top and bottom", a.collidesWith(probe(0, 100, 108)));
		// An empty frame has no area, so it never collides, even at the same position.
		assertFalse("an empty frame", a.collidesWith(probe(1, 100, 100)));
		assertFalse(a.collidesWith(probe(0, 200, 100)));
	}

	public static void boundsMirrorUnderFlips() {
		SpriteSet sprites = new SpriteSet();
		sprites.loadFromResource("/probe.sprite");
		assertArrayEquals(new int[] {-4, -6, 10, 2}, sprites.getBounds(0, false, false));
		// A horizontal flip mirrors x, so -4..10 becomes -10..4; a vertical flip mirrors y, so
		// -6..2 becomes -2..6.
		assertArrayEquals(new int[] {-10, -6, 4, 2}, sprites.getBounds(0, true, false));
		assertArrayEquals(new int[] {-4, -2, 10, 6}, sprites.getBounds(0, false, true));
		assertArrayEquals(new int[] {-10, -2, 4, 6}, sprites.getBounds(0, true, true));
	}

	/** Level 1's three segments in the 2x2 grid, cell 2 empty. */
	static TileMap levelOne() {
		return new TileMap(new String[] {"/screen01_01.map", "/screen01_02.map", "/screen01_03.map"}, "/screen01.png", 2, 2, 2);
	}

	public static void theMapIsAssembledAroundTheEmptyCell() {
		levelOne();
		// A 2x2 grid of segments that are 10x8 tiles each gives a map of 20x16 tiles.
		assertEquals(20, TileMap.mapWidth);
		assertEquals(16, TileMap.mapHeight);
		// Row 8 starts the lower grid row, so (0,8) and (9,15) are opposite corners of the empty
		// cell 2, and both read -1.
		assertEquals(-1, TileMap.tileAtGrid(0, 8));
		assertEquals(-1, TileMap.tileAtGrid(9, 15));
		assertEquals("the hole of the third segment", 1, TileMap.tileAtGrid(15, 14));
		assertEquals(0, TileMap.tileAtGrid(16, 14));
		assertArrayEquals(new int[] {48, 144}, TileMap.findMarkerPosition(5));
		// Pixel lookups divide by the 32 px tile size: 14*32+5 lies in tile column 14, and 5*32+5
		// in row 5.
		assertEquals(11, TileMap.tileAtPixel(14 * 32 + 5, 5 * 32 + 5));
		assertEquals(10, TileMap.tileAtPixel(18 * 32 + 5, 5 * 32 + 5));
		assertEquals(1, TileMap.tileAtPixel(48, 100));
		assertEquals(0, TileMap.tileAtPixel(400, 511));
		// y 512 is 16*32, one row past the last one, so it reads -1 like an empty cell.
		assertEquals(-1, TileMap.tileAtPixel(400, 512));
	}

	static Character hero(int x, int y) {
		Character hero = new Character(0);
		hero.loadSequence("/hero.Jsprite");
		hero.setAnimIndex(0, -1);
		hero.setPosX(x);
		hero.setPosY(y);
		// lets momentum and bias left by earlier runs settle
		for (int i = 0; i < 30; i++) hero.update();
		return hero;
	}

	static void walkRight(Character hero, int frames) {
		for (int i = 0; i < frames; i++) {
			// pushRight is a static call made before each update, so the hero is pushed on every
			// frame of the walk.
			Character.pushRight();
			hero.update();
		}
	}

	public static void wallsAndUnmatchedEdgesStopAWalk() {
		levelOne();
		Character hero = hero(200, 191);
		walkRight(hero, 40);
		assertTrue("matching edges let the hero cross", hero.getPosX() > 330);

		levelOne();
		// Cells are indexed row*20+column, so tile (5,5) becomes 0 and puts a wall at x 5*32 =
		// 160; the hero stops one pixel short of it.
		TileMap.getCellData()[5 * 20 + 5] = 0;
		hero = hero(100, 191);
		walkRight(hero, 40);
		assertEquals("a wall at x 160", 159, hero.getPosX());

		levelOne();
		// Column 11 of rows 0 to 5 is set to 0; this column lies in the right-hand top segment,
		// just past column 10, where that segment begins.
		for (int row = 0; row < 6; row++) TileMap.getCellData()[row * 20 + 11] = 0;
		hero = hero(200, 191);
		walkRight(hero, 40);
		assertTrue("an unmatched edge stops the walk before the middle", hero.getPosX() < 300);
	}

	public static void aFallLandsOnSolidAndOneWayCells() {
		levelOne();
		assertEquals(191, hero(100, 150).getPosY());
		// Tile (3,3), which covers pixels 96..127 in both x and y, becomes 2: a hero falling from
		// y 60 rests at 95 on its top, while one starting at y 100, inside the tile, falls through
		// to the ground at 191.
		TileMap.getCellData()[3 * 20 + 3] = 2;
		assertEquals("on top of a one-way cell", 95, hero(100, 60).getPosY());
		assertEquals("through a one-way cell from inside", 191, hero(100, 100).getPosY());
	}

	public static void aNewLineTypesFromItsFirstCharacter() {
		TextTypewriter first = new TextTypewriter("abcdef", 300);
		first.advance();
		first.advance();
		TextTypewriter second = new TextTypewriter("xyz", 300);
		second.advance();
		second.advance();
		assertFalse(second.finished);
		// Trace for "xyz": the first two advances set charIndex to 1 and then 2; the third sets it
		// to 3, where 3+1 > 3 moves lineIndex to 1, which equals lines.length, so finished becomes
		// true.
		second.advance();
		assertTrue(second.finished);
	}
}
