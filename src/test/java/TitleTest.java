/*
 * Drives the title, intro, game menu, help, save and continue, and pausing on one MIDlet started
 * once. Before each test, onTheTitle backs out to the title from whatever state the last test
 * left. saved() turns the map and hero state into one string, so a continued game can be compared
 * with the one saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The title's entries, the game menu and pausing. */
public class TitleTest {
	@BeforeClass
	public static void startMidlet() throws Exception {
		Game.start();
		Game.until(15);
	}

	/** Goes back to the title the way a player would: help's back key, then the game menu. */
	@Before
	public void onTheTitle() {
		// Clears the pause so keys reach the game again.
		GameScreen.paused = false;
		while (GameLogic.gameState != 15) {
			// Help goes back with right soft, and the game menu's third entry returns to the
			// title. Any other state is settled onto the map, where left soft opens the menu.
			if (GameLogic.gameState == 14) {
				Game.press(Game.RIGHT_SOFT);
			} else if (GameLogic.gameState == 2) {
				Game.press(Game.DOWN);
				Game.press(Game.DOWN);
				Game.press(Game.SELECT);
			} else {
				Game.settle();
				Game.press(Game.LEFT_SOFT);
			}
		}
	}

	private static void newGame() {
		// The first SELECT starts the intro and the second skips it.
		Game.press(Game.SELECT);
		Game.press(Game.SELECT);
		Game.settle();
	}

	private static String saved() {
		GameLogic logic = Game.logic;
		Player hero = logic.player;
		// Floor index, each floor's ready flag and grid, item counts, unlocked flags, stats,
		// position, gear and flags must all survive a save.
		StringBuilder state = new StringBuilder().append(logic.mapIndex);
		for (int i = 0; i < logic.maps.length; i++) {
			state.append(logic.maps[i].ready).append(Arrays.deepToString(logic.maps[i].grid));
		}
		for (int i = 0; i < hero.items.length; i++) {
			state.append(',').append(hero.items[i].count);
		}
		return state.append(Arrays.toString(hero.unlocked)).append(Arrays.asList(hero.level, hero.hp,
				hero.attack, hero.defense, hero.exp, hero.gold, hero.tileX, hero.tileY, hero.weaponId, hero.armorId,
				hero.hasGuide, hero.hasWings, hero.hasMagicMap, hero.demonEyeOpen, hero.poisoned)).toString();
	}

	@Test
	public void aNewGameScrollsTheIntroThenStartsOnFloorOne() throws Exception {
		Game.press(Game.SELECT);
		assertEquals(17, GameLogic.gameState);
		// The intro, state 17, scrolls one step per frame, so three frames give 3.
		Game.frames(3);
		assertEquals(3, Game.screen.menuScroll);
		assertTrue(Game.shown().contains("敌国的军队"));
		Game.press(Game.SELECT);
		Game.until(10);
		Game.frames(1);
		assertTrue(Game.shown().contains("|第 1 层|"));
		Game.settle();
		Player hero = Game.hero();
		assertEquals(Arrays.asList(0, 5, 800, 15, 10),
				Arrays.asList((int) hero.tileX, (int) hero.tileY, hero.hp, hero.attack, hero.defense));
	}

	@Test
	public void theIntroScrollsPastItsLastLineBeforeTheGameStarts() throws Exception {
		Game.press(Game.SELECT);
		Field field = GameScreen.class.getDeclaredField("lines");
		field.setAccessible(true);
		int lines = ((java.util.Vector<?>) field.get(Game.screen)).size();
		assertTrue(lines > 10);
		// The intro must not end before the scroll passes 110 plus 20 per line, e.g. 350 for 12
		// lines.
		Game.framesWhile(() -> GameLogic.gameState == 17 && Game.screen.menuScroll < 110 + 20 * lines);
		assertEquals(17, GameLogic.gameState);
		Game.settle();
	}

	@Test
	public void theGameMenuSavesShowsHelpAndLeaves() throws Exception {
		newGame();
		Game.press(Game.LEFT_SOFT);
		assertEquals(2, GameLogic.gameState);
		// The menu's first entry saves to record 1 of GameData and returns to the map.
		Game.press(Game.SELECT);
		assertEquals(0, GameLogic.gameState);
		RecordStore store = RecordStore.openRecordStore("GameData", false);
		assertTrue(store.getRecord(1).length > 1);
		store.closeRecordStore();
		Game.press(Game.LEFT_SOFT);
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		assertEquals(14, GameLogic.gameState);
		// Help opened from the menu goes back to the menu, not the title.
		Game.press(Game.RIGHT_SOFT);
		assertEquals(2, GameLogic.gameState);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		assertEquals(15, GameLogic.gameState);
	}

	@Test
	public void continueBringsTheSavedGameBack() {
		newGame();
		Game.hero().hp = 1;
		onTheTitle();
		try {
			// With any save deleted, continue starts anew with 800 HP.
			RecordStore.deleteRecordStore("GameData");
		} catch (Exception noSaveYet) {
			assertTrue(noSaveYet instanceof RecordStoreNotFoundException);
		}
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		Game.settle();
		assertEquals(800, Game.hero().hp);
		// Progress on both floors and a changed exp are saved and snapshotted. A new game then
		// overwrites them in memory, and continue must restore the snapshot exactly.
		Game.take(1, 5, Game.RIGHT);
		Game.climb();
		Game.take(9, 0, Game.LEFT);
		Game.hero().exp = 33;
		Game.logic.updateHud();
		Game.press(Game.LEFT_SOFT);
		Game.press(Game.SELECT);
		String saved = saved();
		onTheTitle();
		newGame();
		onTheTitle();
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		Game.settle();
		assertEquals(saved, saved());
	}

	@Test
	public void aGameSavedBeforeItsFirstStepContinues() {
		newGame();
		// A game saved with mapDir 0 must still load a hero image when continued.
		Game.logic.mapDir = 0;
		Game.press(Game.LEFT_SOFT);
		Game.press(Game.SELECT);
		onTheTitle();
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		Game.settle();
		assertNotNull(Game.hero().sprite.image);
	}

	@Test
	public void helpHasFivePagesAndGoesBackWhereItCameFrom() throws Exception {
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		assertEquals(14, GameLogic.gameState);
		for (int i = 0; i < 4; i++) {
			// Each DOWN scrolls help 15 up, stopping at -45, and UP moves it back.
			Game.press(Game.DOWN);
		}
		assertEquals(-45, Game.screen.menuScroll);
		Game.press(Game.UP);
		assertEquals(-30, Game.screen.menuScroll);
		// RIGHT turns the page and resets the scroll. Five more turns stop at the last of five
		// pages, index 4.
		Game.press(Game.RIGHT);
		Game.frames(1);
		assertTrue(Game.shown().contains("|游戏说明|"));
		assertEquals(0, Game.screen.menuScroll);
		for (int i = 0; i < 5; i++) {
			Game.press(Game.RIGHT);
		}
		assertEquals(4, Game.screen.menuIndex);
		Game.press(Game.LEFT);
		Game.frames(1);
		assertTrue(Game.shown().contains("|新手功略|"));
		Game.press(Game.RIGHT_SOFT);
		assertEquals(15, GameLogic.gameState);
	}

	@Test
	public void hidingTheScreenPausesUntilSelect() throws Exception {
		Game.press(Game.SELECT);
		Game.press(Game.SELECT);
		Game.frames(1);
		assertEquals(10, GameLogic.gameState);
		// While paused, RIGHT neither leaves state 10 nor moves the hero, which stays at x 0.
		// SELECT resumes.
		Game.screen.hideNotify();
		Game.frames(50);
		assertTrue(Game.shown().contains("|暂停中，左键继续|"));
		Game.press(Game.RIGHT);
		assertEquals(10, GameLogic.gameState);
		Game.press(Game.SELECT);
		Game.settle();
		assertEquals(0, Game.hero().tileX);
	}
}
