/*
 * Opens the trader, the items screen and the status screen from a new game and checks the hero's
 * numbers after each choice. choose() moves the cursor down and selects. stats() joins level, HP,
 * attack, defense, exp, gold, key count and the third unlocked flag into one string.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The trader, the items screen and the status screen. */
public class ScreensTest extends InGame {
	private static void choose(int entry) {
		for (int i = 0; i < entry; i++) {
			Game.press(Game.DOWN);
		}
		Game.frames(1);
		Game.press(Game.SELECT);
	}

	private static void meetTheTrader() {
		Game.placeHero(3, 4);
		Game.step(Game.LEFT);
		// The trader is left of (3, 4), and meeting it enters state 12.
		assertEquals(12, GameLogic.gameState);
	}

	private static String stats() {
		Player hero = Game.hero();
		return Arrays.asList(hero.level, hero.hp, hero.attack, hero.defense, hero.exp, hero.gold,
				hero.items[0].count, hero.unlocked[2]).toString();
	}

	@Test
	public void theTraderTrainsTeachesBuysAndSells() {
		Player hero = Game.hero();
		hero.exp = 140;
		hero.gold = 1000;
		meetTheTrader();
		choose(0);
		assertEquals(11, GameLogic.gameState);
		choose(0);
		choose(1);
		choose(1);
		choose(1);
		// These choices spend all 140 exp and no gold: level 2, HP 1800, attack 25, defense 20.
		assertEquals("[2, 1800, 25, 20, 0, 1000, 0, false]", stats());
		hero.exp = 250;
		choose(1);
		// The next entry costs 250 exp and 400 gold and sets unlocked[2].
		assertEquals("[2, 1800, 25, 20, 0, 600, 0, true]", stats());
		Game.press(Game.RIGHT_SOFT);
		choose(1);
		assertEquals(7, GameLogic.gameState);
		choose(0);
		// The shop, state 7, sells a key for 50 gold, and RIGHT turns to buying it back for 50.
		assertEquals("[2, 1800, 25, 20, 0, 550, 1, true]", stats());
		Game.press(Game.RIGHT);
		choose(0);
		assertEquals("[2, 1800, 25, 20, 0, 600, 0, true]", stats());
		Game.press(Game.RIGHT_SOFT);
		choose(2);
		assertEquals(0, GameLogic.gameState);
	}

	@Test
	public void tooLittleExpOrGoldBuysNothing() {
		Player hero = Game.hero();
		hero.exp = 19;
		hero.gold = 399;
		meetTheTrader();
		choose(0);
		choose(0);
		choose(1);
		choose(1);
		hero.exp = 79;
		choose(1);
		hero.exp = 250;
		choose(1);
		// 19 and 79 exp buy nothing, and 250 exp still fails on gold one short of 400.
		assertEquals("[1, 800, 15, 10, 250, 399, 0, false]", stats());
		Game.press(Game.RIGHT_SOFT);
		hero.gold = 49;
		// 49 gold can't buy the 50-gold key.
		choose(1);
		choose(0);
		assertEquals(0, hero.items[0].count);
		assertEquals(49, hero.gold);
	}

	@Test
	public void gearAndLevelsGainedDuringAnItemBuffOutlastIt() {
		Player hero = Game.hero();
		hero.items[4].count = 1;
		Game.press(49);
		Game.press(Game.SELECT);
		Game.press(49);
		// Item 4 adds 4 attack for a while.
		assertEquals(19, hero.attack);
		Game.take(8, 10, Game.UP);
		hero.exp = 80;
		meetTheTrader();
		choose(0);
		choose(3);
		assertEquals(2, hero.level);
		Game.press(Game.RIGHT_SOFT);
		Game.press(Game.RIGHT_SOFT);
		Game.placeHero(5, 4);
		Game.step(Game.UP);
		Game.settle();
		// After the battle the item's 4 is gone: 15 + 20 from the sword + 5 with the level is 40,
		// and 10 + 5 is 15.
		assertEquals(Arrays.asList(40, 15), Arrays.asList(hero.attack, hero.defense));
	}

	@Test
	public void theItemsScreenShowsEquipmentAndUsesItems() throws Exception {
		Player hero = Game.hero();
		Game.take(8, 10, Game.UP);
		hero.items[3].count = 1;
		hero.items[11].count = 1;
		Game.press(49);
		Game.frames(1);
		assertEquals(6, GameLogic.gameState);
		String shown = Game.shown();
		assertTrue(shown.contains("|精钢剑|") && shown.contains("|没有防具|") && shown.contains("|生命药|"));
		Game.press(Game.SELECT);
		// SELECT uses items[3] for 300 HP. The feather, items[11], then opens state 13, sends the
		// hero to (7, 10) and is used up.
		assertEquals(1100, hero.hp);
		Game.frames(1);
		assertTrue(Game.shown().contains("|神之羽|"));
		Game.press(Game.SELECT);
		assertEquals(13, GameLogic.gameState);
		Game.press(Game.LEFT);
		Game.press(Game.SELECT);
		assertEquals(0, GameLogic.gameState);
		assertEquals(7, hero.tileX);
		assertEquals(10, hero.tileY);
		assertEquals(0, hero.items[11].count);
	}

	@Test
	public void theStatusScreenShowsTheHero() throws Exception {
		Player hero = Game.hero();
		hero.exp = 7;
		hero.gold = 9;
		hero.items[2].count = 3;
		hero.items[4].count = 1;
		Game.press(49);
		Game.press(Game.SELECT);
		Game.press(49);
		// 48 (the 0 key) opens the status screen in state 18 with these values, and 48 closes it.
		Game.press(48);
		Game.frames(1);
		assertEquals(18, GameLogic.gameState);
		String shown = Game.shown();
		for (String value : new String[] {"火龙胆", "800", "19", "10", "7", "9", "1", "0", "3"}) {
			assertTrue(value, shown.contains("|" + value + "|"));
		}
		Game.press(48);
		assertEquals(0, GameLogic.gameState);
	}
}
