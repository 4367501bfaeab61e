/*
 * Walks a new game's hero across the floors through the Game helpers, then checks positions,
 * cells, item counts and drawn pixels after each step. Cells are read as grid()[y][x]. tileColour
 * samples the centre pixel of tile (x, y) under the current view offset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Walking the floors of map.cbm and what their tiles do. */
public class MapTest extends InGame {
	private static int tileColour(int x, int y) {
		// Tiles are 24 pixels, so +12 lands mid-tile. baseX and baseY must be the ones the last
		// frame was drawn with.
		return Game.colour(x * 24 + GameScreen.baseX + 12, y * 24 + GameScreen.baseY + 12);
	}

	@Test
	public void walksOneTileAStepUntilAWallOrTheEdge() {
		Player hero = Game.hero();
		Game.step(Game.RIGHT);
		assertEquals(1, hero.tileX);
		// One step right shifts the view by a tile, so baseX is 52 less 24.
		assertEquals(-24 + 52, GameScreen.baseX);
		Image facingRight = hero.sprite.image;
		// A blocked step up keeps the tile but turns the sprite, which changes its image.
		Game.step(Game.UP);
		assertEquals(1, hero.tileX);
		assertEquals(5, hero.tileY);
		assertNotSame(facingRight, hero.sprite.image);
		Game.step(Game.LEFT);
		// The second step left meets the edge, so the hero stays at 0.
		Game.step(Game.LEFT);
		assertEquals(0, hero.tileX);
		// Holding 50 (the 2 key) for ten frames keeps walking: two tiles, from y 5 to y 3.
		Game.screen.keyPressed(50);
		Game.frames(10);
		Game.screen.keyReleased(50);
		assertEquals(3, hero.tileY);
	}

	@Test
	public void stairsLoadTheNextFloorOnceAndKeepIt() throws Exception {
		// The stairs at (10, 0) lead to floor 2, arriving at (10, 0) there.
		Game.placeHero(9, 0);
		Game.step(Game.RIGHT);
		Game.until(10);
		Game.frames(1);
		assertTrue(Game.shown().contains("|第 2 层|"));
		Game.settle();
		assertEquals(1, Game.logic.mapIndex);
		assertEquals(10, Game.hero().tileX);
		assertEquals(0, Game.hero().tileY);
		// This pick-up raises attack from 15 to 65. Its cell must still be floor after going down
		// and back, so the floor keeps its changes.
		Game.take(9, 0, Game.LEFT);
		assertEquals(65, Game.hero().attack);
		Game.step(Game.RIGHT);
		Game.step(Game.RIGHT);
		Game.settle();
		assertEquals(0, Game.logic.mapIndex);
		Game.step(Game.LEFT);
		Game.step(Game.RIGHT);
		Game.settle();
		assertEquals(1, Game.logic.mapIndex);
		assertEquals(1, Game.grid()[0][8]);
	}

	@Test
	public void keysOpenDoors() throws Exception {
		Game.placeHero(3, 4);
		// Without a key, the door 5 at (4, 4) stays shut and the hero stays put.
		Game.step(Game.RIGHT);
		assertEquals(5, Game.grid()[4][4]);
		assertEquals(3, Game.hero().tileX);
		Game.placeHero(1, 5);
		// The key at (2, 5) fills items[0], and the door then opens by spending it.
		Game.step(Game.RIGHT);
		Game.frames(1);
		assertTrue(Game.shown().contains("|铁钥匙|"));
		Game.settle();
		assertEquals(1, Game.hero().items[0].count);
		assertEquals(1, Game.grid()[5][2]);
		Game.placeHero(3, 4);
		Game.step(Game.RIGHT);
		assertEquals(0, Game.hero().items[0].count);
		assertEquals(1, Game.grid()[4][4]);
	}

	@Test
	public void eachDoorTakesItsOwnKey() {
		Game.climb();
		Player hero = Game.hero();
		hero.items[0].count = 1;
		hero.items[2].count = 1;
		Game.placeHero(3, 2);
		// Floor 2's door 6 at (2, 2) ignores keys 0 and 2. It opens only once items[1] is held,
		// and only that key is spent.
		Game.step(Game.LEFT);
		assertEquals(6, Game.grid()[2][2]);
		hero.items[1].count = 1;
		Game.step(Game.LEFT);
		assertEquals(1, Game.grid()[2][2]);
		assertEquals("[1, 0, 1]", java.util.Arrays.toString(
				new int[] {hero.items[0].count, hero.items[1].count, hero.items[2].count}));
	}

	@Test
	public void pickUpsGiveTheirItemsAndBecomeFloor() throws Exception {
		Player hero = Game.hero();
		Game.take(2, 0, Game.RIGHT);
		assertEquals(1, hero.items[3].count);
		assertEquals(1, Game.grid()[0][3]);
		// The weapon takes attack from 15 to 35 with id 71, and the armour takes defense from 10
		// to 35 with id 76. The next four pick-ups are the magic map, manual, wings and demon eye.
		Game.take(8, 10, Game.UP);
		assertEquals(35, hero.attack);
		assertEquals(71, hero.weaponId);
		Game.take(3, 2, Game.LEFT);
		assertEquals(35, hero.defense);
		assertEquals(76, hero.armorId);
		Game.take(8, 2, Game.LEFT);
		Game.take(6, 0, Game.LEFT);
		Game.climb();
		Game.take(1, 0, Game.LEFT);
		Game.take(1, 2, Game.LEFT);
		assertTrue(hero.hasMagicMap && hero.hasGuide && hero.hasWings && hero.demonEyeOpen);
		int items = 0;
		// Items 1 to 11 are summed before and after the tile at (4, 8), so the gift can be
		// measured.
		for (int i = 1; i < 12; i++) {
			items += hero.items[i].count;
		}
		Game.placeHero(5, 8);
		Game.step(Game.LEFT);
		Game.frames(1);
		assertEquals(6, GameScreen.screenId);
		assertTrue(Game.shown().contains("|获得100金币和" + Game.logic.tipText + "|"));
		assertEquals(100, hero.gold);
		for (int i = 1; i < 12; i++) {
			items -= hero.items[i].count;
		}
		// The sum rose by one, leaving before minus after at -1.
		assertEquals(-1, items);
		assertEquals(1, Game.grid()[8][4]);
	}

	@Test
	public void blocksFillTrapsTrapsHurtHiddenWallsOpen() throws Exception {
		Player hero = Game.hero();
		Game.placeHero(0, 8);
		// Stepping right from (0, 8) pushes the block at (1, 8) into the trap at (2, 8), which
		// becomes 89. The hero stays, and later crosses it without losing HP.
		Game.step(Game.RIGHT);
		assertEquals(89, Game.grid()[8][2]);
		assertEquals(0, hero.tileX);
		Game.step(Game.RIGHT);
		Game.step(Game.RIGHT);
		assertEquals(2, hero.tileX);
		assertEquals(800, hero.hp);
		Game.placeHero(6, 6);
		// The hidden wall at (5, 6) turns to floor on the first bump, and the next step walks onto
		// it.
		Game.step(Game.LEFT);
		assertEquals(1, Game.grid()[6][5]);
		assertEquals(6, hero.tileX);
		Game.step(Game.LEFT);
		assertEquals(5, hero.tileX);
		Game.take(5, 6, Game.LEFT);
		Game.placeHero(4, 10);
		Game.step(Game.RIGHT);
		Game.frames(1);
		// This trap cost 80 HP. With 105 HP the same trap ends the game in state 9.
		assertEquals(720, hero.hp);
		assertTrue(Game.shown().contains("|碰触陷阱|"));
		Game.settle();
		hero.hp = 105;
		Game.placeHero(4, 10);
		Game.step(Game.RIGHT);
		assertEquals(9, GameLogic.gameState);
	}

	@Test
	public void blocksMoveOntoFloorOnly() {
		Game.placeHero(1, 7);
		// The block at (1, 8) won't move onto the non-floor cell below. Once that cell is forced
		// to floor 1, the block slides there while the hero stays at y 7.
		Game.step(Game.DOWN);
		assertEquals(88, Game.grid()[8][1]);
		Game.grid()[9][1] = 1;
		Game.step(Game.DOWN);
		assertEquals(88, Game.grid()[9][1]);
		assertEquals(1, Game.grid()[8][1]);
		assertEquals(7, Game.hero().tileY);
	}

	@Test
	public void theDemonEyeShowsHiddenWallsAndTraps() {
		Game.climb();
		Game.placeHero(7, 7);
		Game.frames(1);
		// On floor 2, (8, 6) is plain wall and (7, 9) plain floor. Without the demon eye, the
		// hidden wall at (9, 7) and the trap at (8, 9) draw like them; with it, like neither.
		int wall = tileColour(8, 6);
		int floor = tileColour(7, 9);
		assertEquals(wall, tileColour(9, 7));
		assertEquals(floor, tileColour(8, 9));
		Game.take(1, 2, Game.LEFT);
		Game.placeHero(7, 7);
		Game.frames(1);
		assertNotEquals(wall, tileColour(9, 7));
		assertNotEquals(floor, tileColour(8, 9));
		assertNotEquals(tileColour(9, 7), tileColour(8, 9));
	}

	@Test
	public void angelWingsFlyToVisitedFloors() {
		Game.climb();
		Game.take(1, 0, Game.LEFT);
		// 55 (the 7 key) opens the wings' floor list in state 5.
		Game.press(55);
		assertEquals(5, GameLogic.gameState);
		Game.press(Game.SELECT);
		Game.settle();
		assertEquals(0, Game.logic.mapIndex);
		// Floor 1 is reached at its start (0, 5).
		assertEquals(0, Game.hero().tileX);
		assertEquals(5, Game.hero().tileY);
		Game.press(55);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		// The third entry is floor 3, not yet visited, so choosing it keeps state 5.
		Game.press(Game.SELECT);
		assertEquals(5, GameLogic.gameState);
		Game.press(Game.UP);
		Game.press(Game.SELECT);
		Game.settle();
		assertEquals(1, Game.logic.mapIndex);
		// Floor 2 is reached at (10, 0), where its stairs from floor 1 arrive.
		assertEquals(10, Game.hero().tileX);
		assertEquals(0, Game.hero().tileY);
	}

	@Test
	public void theMagicMapPansTheView() {
		// 57 (the 9 key) does nothing without the magic map. With it, it opens the panned view in
		// state 3.
		Game.press(57);
		assertEquals(0, GameLogic.gameState);
		Game.take(8, 2, Game.LEFT);
		Game.press(57);
		assertEquals(3, GameLogic.gameState);
		Game.screen.keyPressed(Game.LEFT);
		Game.frames(2);
		Game.screen.keyReleased(Game.LEFT);
		// Two held frames pan 24 pixels each, reaching 48.
		assertEquals(48, GameScreen.offsetX);
		assertEquals(0x00ff00, Game.colour(7, 2));
		Game.press(57);
		assertEquals(0, GameLogic.gameState);
		assertEquals(0, GameScreen.offsetX);
	}
}
