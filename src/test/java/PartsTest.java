/*
 * Exercises TileMap, SpriteSheet and Level on their own and reads map.cbm's floors in a running
 * game. Drawn pixels are compared with pixels of the source images. pixel() reads one RGB value
 * from an image, as Game.colour does from the frame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** TileMap, SpriteSheet, Level and map.cbm as the game uses them. */
public class PartsTest extends InGame {
	private static int pixel(Image image, int x, int y) {
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		return pixel[0] & 0xffffff;
	}

	@Test
	public void tileMapHandlesAndLayersPickTheirFrames() {
		TileMap map = new TileMap(11, 11);
		for (int i = 1; i <= 5; i++) {
			// Handles are given from -1 downwards, each mapped to its argument, so -3 gets 9 + 2 *
			// 3 = 15.
			assertEquals(-i, map.allocIndex(9 + 2 * i));
		}
		assertEquals(15, map.lookup(-3));
		map.setIndex(-3, 16);
		assertEquals(16, map.lookup(-3));
		Image first = Game.screen.loadImageResource("/tiled_npc1");
		Image second = Game.screen.loadImageResource("/tiled_npc2");
		map.setTileImage(Game.screen.loadImageResource("/tiled_road"), 24, 24);
		// Both images give ten 24-pixel frames numbered from 11: 11 to 20 from the first, 21 to 30
		// from the second. So 20 is frame 9, and handle -3, now 16, is frame 5.
		map.setFrames(new Image[] {first, second}, 24, 24, new byte[] {10, 10});
		map.buildLookup();
		Graphics graphics = Game.frame.getGraphics();
		int[][] drawn = {{11, 0}, {20, 9 * 24}, {-3, 5 * 24}};
		for (int[] index : drawn) {
			map.drawFrames(graphics, index[0], 0, 0);
			assertEquals(pixel(first, index[1] + 12, 12), Game.colour(12, 12));
		}
		map.drawFrames(graphics, 21, 0, 0);
		assertEquals(pixel(second, 12, 12), Game.colour(12, 12));
		map.drawFrames(graphics, 22, 0, 0);
		assertEquals(pixel(second, 24 + 12, 12), Game.colour(12, 12));
		map.setOrigin(0, 0);
		// drawMap uses the same numbering: cell 23 is the second image's frame 2.
		map.setCell(0, 0, 23);
		map.drawMap(graphics, 0, 0);
		assertEquals(pixel(second, 2 * 24 + 12, 12), Game.colour(12, 12));
	}

	@Test
	public void enemiesOnTheMapSwapTheirTwoFrames() {
		// Six games started from the title before the enemies are watched.
		for (int game = 0; game < 6; game++) {
			Game.press(Game.LEFT_SOFT);
			Game.press(Game.DOWN);
			Game.press(Game.DOWN);
			Game.press(Game.SELECT);
			Game.press(Game.SELECT);
			Game.press(Game.SELECT);
			Game.settle();
		}
		// The two frames' indices add to 23 for handle -1 and to 119 for -25, so after eight
		// frames each handle must show the other frame.
		int first = Game.logic.mapView.lookup(-1);
		int last = Game.logic.mapView.lookup(-25);
		Game.frames(8);
		assertEquals(23 - first, Game.logic.mapView.lookup(-1));
		assertEquals(119 - last, Game.logic.mapView.lookup(-25));
	}

	@Test
	public void spriteSheetsCutFramesRowByRow() {
		Image hero = Game.screen.loadImageResource("hero1");
		SpriteSheet sheet = new SpriteSheet(Game.screen.loadImageResource("/start"), 64, 64);
		// The 64-pixel cut yields four frames: left to right, then the next row.
		assertArrayEquals(new int[] {0, 64, 0, 64}, sheet.srcX);
		assertArrayEquals(new int[] {0, 0, 64, 64}, sheet.srcY);
		sheet = new SpriteSheet(hero, 24, 27);
		// Two advances run past the end of the order {3, 1} and wrap to frame 3. Column 30 stays
		// black because a frame is only 24 wide.
		sheet.setOrder(new int[] {3, 1});
		sheet.nextFrame();
		sheet.nextFrame();
		Graphics graphics = Game.frame.getGraphics();
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 128);
		sheet.draw(graphics, 128, 128);
		assertEquals(pixel(hero, 3 * 24 + 12, 12), Game.colour(12, 12));
		assertEquals(0, Game.colour(30, 12));
		sheet.drawFrame(graphics, 40, 0, 128, 128, 2, 0);
		assertEquals(pixel(hero, 2 * 24 + 12, 12), Game.colour(52, 12));
		Image road = Game.screen.loadImageResource("/tiled_road");
		sheet = new SpriteSheet(Game.screen.loadImageResource("/tiled_map1"), 24, 24);
		// setImage swaps the source and keeps the 24-pixel cut, so three advances from frame 0
		// show road frame 3.
		sheet.setImage(road);
		sheet.setPosition(0, 0);
		for (int i = 0; i < 3; i++) {
			sheet.nextFrame();
		}
		sheet.draw(graphics, 128, 128);
		assertEquals(pixel(road, 3 * 24 + 12, 12), Game.colour(12, 12));
	}

	@Test
	public void levelsBuildEntitiesForEverythingButPlainTiles() {
		Level level = new Level();
		// Twelve plain values fill all 121 cells in turn and add no entity. -1, 61 and 0 add one
		// entity each, listed in row order.
		byte[] plain = {1, 2, 3, 4, 5, 6, 7, 81, 82, 83, 88, 89};
		for (int i = 0; i < 121; i++) {
			level.grid[i / 11][i % 11] = plain[i % plain.length];
		}
		level.grid[2][3] = -1;
		level.grid[4][5] = 61;
		level.grid[6][7] = 0;
		level.buildEntities();
		assertEquals(3, level.entities.length);
		Entity enemy = level.entities[0];
		// A -1 enemy starts with 50 HP, the figure the monster manual shows.
		assertEquals("[-1, 3, 2, 50]", java.util.Arrays.toString(
				new int[] {enemy.typeId, enemy.posX, enemy.posY, enemy.hp}));
		assertEquals(5, level.entities[1].slot);
		assertEquals(7, level.entities[2].posX);
		// Removing nulls the slot but keeps the array length.
		level.removeEntity(0);
		assertNull(level.entities[0]);
		assertEquals(3, level.entities.length);
	}

	@Test
	public void mapCbmGivesTwoCharacterTilesAndFoldsEnemyIds() {
		byte[][] floor = Game.grid();
		// Floor 1 holds pick-up 61 at (3, 0), stairs 3 at (10, 0) and enemies -1, -2 and -4. Floor
		// 2 has -3 twice, and floor 3 has -25 and -24.
		assertEquals(61, floor[0][3]);
		assertEquals(3, floor[0][10]);
		assertEquals(-1, floor[3][5]);
		assertEquals(-2, floor[8][8]);
		assertEquals(-4, floor[2][9]);
		Game.climb();
		assertEquals(-3, Game.grid()[0][3]);
		assertEquals(-3, Game.grid()[1][8]);
		Game.climb();
		assertEquals(2, Game.logic.mapIndex);
		assertEquals(-25, Game.grid()[0][0]);
		assertEquals(-24, Game.grid()[2][7]);
	}
}
