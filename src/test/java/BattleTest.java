/*
 * Plays battles on the three floors of a new game through the Game helpers, then checks HP, gold,
 * exp, tiles and shown text. fight() steps the hero onto an enemy, and useSkillItem() arms the
 * key-sequence skills through the items screen. Each test ends with Game.settle(), so the next
 * test's restart begins from the map. Cells are read as grid()[y][x], and key codes 48 to 57 are
 * the MIDP number keys 0 to 9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Battles, their skills and estimates, game over and the ending. */
public class BattleTest extends InGame {
	/** Uses item 8 from the items screen: a key sequence then starts on every turn it may. */
	private static void useSkillItem() {
		// The count is set directly, so no pick-up is needed. 49 (the 1 key) opens the items
		// screen, SELECT uses item 8, and 49 closes it again.
		Game.hero().items[8].count = 1;
		Game.press(49);
		Game.press(Game.SELECT);
		Game.press(49);
		assertEquals(8, Game.hero().state);
	}

	/**
	 * Game.step returns as soon as the state leaves 0, so the battle state 1 is checked before any
	 * round has run.
	 */
	private static void fight(int x, int y, int key) {
		Game.placeHero(x, y);
		Game.step(key);
		assertEquals(1, GameLogic.gameState);
	}

	@Test
	public void aBattleIsFoughtAndRewarded() throws Exception {
		// Stepping up from (5, 4) meets the -1 enemy at grid[3][5].
		fight(5, 4, Game.UP);
		Game.until(10);
		Game.frames(1);
		assertTrue(Game.shown().contains("|1金币、1精魄|"));
		// 800 less 25 is the same result the left soft key's estimate gives in
		// theLeftSoftKeyFinishesTheBattleForItsEstimate.
		assertEquals(775, Game.hero().hp);
		assertEquals(1, Game.hero().gold);
		assertEquals(1, Game.hero().exp);
		Game.settle();
		// The beaten enemy's cell becomes floor 1 and its entity slot is cleared.
		assertEquals(1, Game.grid()[3][5]);
		assertNull(Game.logic.maps[0].entities[Game.logic.handCount]);
		// With new-game stats the -4 enemy at (9, 2) gives a warning instead of a fight, so its
		// tile stays.
		Game.placeHero(10, 2);
		Game.step(Game.LEFT);
		Game.frames(1);
		assertTrue(Game.shown().contains("|十分危险|"));
		Game.settle();
		assertEquals(-4, Game.grid()[2][9]);
	}

	@Test
	public void enemyTraitsPoisonStrikeFirstAndForbidMagic() {
		Player hero = Game.hero();
		hero.attack = 100;
		hero.defense = 200;
		fight(10, 2, Game.LEFT);
		// attackRound is false right after this fight starts, so the enemy acts first.
		assertFalse(Game.logic.attackRound);
		// When the hero first loses HP, the enemy still has its full 150, so no blow from the hero
		// came before.
		Game.framesWhile(() -> hero.hp == 800);
		assertEquals(150, Game.logic.maps[0].entities[Game.logic.handCount].hp);
		Game.settle();
		assertFalse(hero.poisoned);
		Game.climb();
		fight(3, 2, Game.UP);
		Game.settle();
		assertTrue(hero.poisoned);
		int hp = hero.hp;
		Game.step(Game.DOWN);
		assertEquals(hp - 10, hero.hp);
		// Even with the skill item armed, the fight with this floor 2 enemy never starts a
		// sequence: keySequence[0] stays 0 throughout.
		useSkillItem();
		fight(5, 6, Game.DOWN);
		while (GameLogic.gameState == 1) {
			assertEquals(0, Game.logic.keySequence[0]);
			Game.frames(1);
		}
		Game.settle();
	}

	@Test
	public void aTypedSequenceCastsASkillForItsTurns() throws Exception {
		useSkillItem();
		Game.climb();
		fight(8, 2, Game.UP);
		Game.framesWhile(() -> Game.logic.keySequence[0] == 0);
		byte[] sequence = Game.logic.keySequence;
		// A wrong first digit resets the input. (d % 9) + 1 differs from d for every digit (3
		// gives 4, 9 gives 1), so keySeqPos must drop back to 0.
		Game.press(48 + sequence[0] % 9 + 1);
		assertEquals(0, Game.logic.keySeqPos);
		for (int i = 0; i < sequence.length; i++) {
			Game.press(48 + sequence[i]);
		}
		Game.framesWhile(() -> !Game.logic.skillUsed);
		Game.frames(1);
		// Only chosen skills 0 and 1 raise attack, by 15 and 20, so the hero shows 30 or 35 while
		// the skill lasts.
		String[] names = {"火焰冲击", "致命攻击", "", "", "", "", "", "魔法失败"};
		int[] raised = {15, 20, 0, 0, 0, 0, 0, 0};
		assertTrue(Game.shown().contains("|" + names[Game.logic.chosenSkill] + "|"));
		assertEquals(15 + raised[Game.logic.chosenSkill], Game.hero().attack);
		// Once skillUsed clears, the battle is still going and attack is back at 15.
		Game.framesWhile(() -> Game.logic.skillUsed);
		assertEquals(1, GameLogic.gameState);
		assertEquals(15, Game.hero().attack);
		Game.settle();
	}

	@Test
	public void theSkillIconWrapsWhenANewGameHasFewerSkills() throws Exception {
		// 450 exp and 700 gold pay the trader. After four DOWN presses, three SELECT and RIGHT
		// rounds raise skillCount to 6.
		Game.hero().exp = 450;
		Game.hero().gold = 700;
		Game.placeHero(3, 4);
		Game.step(Game.LEFT);
		Game.frames(1);
		Game.press(Game.SELECT);
		for (int row = 0; row < 4; row++) {
			Game.press(Game.DOWN);
		}
		for (int skill = 2; skill <= 4; skill++) {
			Game.frames(1);
			Game.press(Game.SELECT);
			Game.press(Game.RIGHT);
		}
		assertEquals(6, Game.logic.skillCount);
		Game.press(Game.RIGHT_SOFT);
		Game.press(Game.RIGHT_SOFT);
		useSkillItem();
		fight(5, 4, Game.UP);
		Field shownSkill = GameScreen.class.getDeclaredField("frameIndex");
		shownSkill.setAccessible(true);
		// The icon index is left past the three skills a new game has.
		while (shownSkill.getByte(Game.screen) <= 3) {
			assertEquals(1, GameLogic.gameState);
			Game.frames(1);
		}
		// Left soft ends this battle by its estimate. After the restart a second fight must still
		// pay its 1 gold.
		Game.press(Game.LEFT_SOFT);
		Game.restart();
		useSkillItem();
		fight(5, 4, Game.UP);
		Game.until(10);
		assertEquals(1, Game.hero().gold);
		Game.settle();
	}

	@Test
	public void theLeftSoftKeyFinishesTheBattleForItsEstimate() {
		fight(5, 4, Game.UP);
		// Left soft ends the battle at once in state 10: 800 - 5 * 5 = 775, the HP the played
		// battle ends with.
		Game.press(Game.LEFT_SOFT);
		assertEquals(10, GameLogic.gameState);
		assertEquals(800 - 5 * 5, Game.hero().hp);
		assertEquals(1, Game.hero().gold);
		Game.settle();
	}

	@Test
	public void estimatesCountExactKillsFirstStrikesAndHopelessFights() throws Exception {
		Player hero = Game.hero();
		// One more attack point drops the loss from 5 * 5 to 4 * 5, so HP ends at 780.
		hero.attack = 16;
		fight(5, 4, Game.UP);
		Game.press(Game.LEFT_SOFT);
		assertEquals(800 - 4 * 5, hero.hp);
		Game.settle();
		Game.restart();
		hero.attack = 40;
		// 51 (the 3 key) opens the manual just picked up. With attack 40 it shows 60, and the -4
		// fight then costs exactly 60.
		Game.take(6, 0, Game.LEFT);
		Game.press(51);
		Game.frames(1);
		assertTrue(Game.shown().contains("|60|"));
		Game.press(51);
		fight(10, 2, Game.LEFT);
		Game.press(Game.LEFT_SOFT);
		assertEquals(800 - 60, hero.hp);
		Game.settle();
		Game.restart();
		Game.take(6, 0, Game.LEFT);
		hero.attack = 5;
		fight(5, 4, Game.UP);
		Game.press(Game.LEFT_SOFT);
		assertEquals(800 - 5 * 50, hero.hp);
		Game.settle();
	}

	@Test
	public void losingAllHpEndsTheGameAndSelectStartsAgain() throws Exception {
		// The -4 fight costs 60 at attack 40, which is all the hero's HP, so state 9 follows.
		Game.hero().attack = 40;
		Game.hero().hp = 60;
		fight(10, 2, Game.LEFT);
		Game.press(Game.LEFT_SOFT);
		assertEquals(9, GameLogic.gameState);
		Game.frames(1);
		assertTrue(Game.shown().contains("|游戏失败|"));
		// SELECT on game over starts anew: 800 HP, and the -4 enemy is back at grid[2][9].
		Game.press(Game.SELECT);
		Game.settle();
		assertEquals(800, Game.hero().hp);
		assertEquals(-4, Game.grid()[2][9]);
		fight(5, 4, Game.UP);
		assertTrue(Game.logic.attackRound);
		Game.press(Game.LEFT_SOFT);
		Game.settle();
	}

	@Test
	public void theMonsterManualListsTheFloorsEnemies() throws Exception {
		// Without the manual, 51 leaves the map state unchanged.
		Game.press(51);
		assertEquals(0, GameLogic.gameState);
		Game.take(6, 0, Game.LEFT);
		Game.press(51);
		Game.frames(1);
		assertEquals(4, GameLogic.gameState);
		assertEquals(3, GameScreen.enemyCount);
		String shown = Game.shown();
		// The floor's three enemies show their HP of 50, 70 and 150.
		assertTrue(shown.contains("|50|") && shown.contains("|70|") && shown.contains("|150|"));
		assertTrue(shown.contains("|先攻|"));
		assertTrue(shown.contains("|25|") && shown.contains("|45|") && shown.contains("|危险|"));
		Game.press(51);
		Game.climb();
		Game.press(51);
		Game.frames(1);
		assertEquals(6, GameScreen.enemyCount);
		// Floor 2 lists six enemies. RIGHT scrolls the list by 40, and closing resets the scroll.
		Game.press(Game.RIGHT);
		assertEquals(-40, GameScreen.scrollY);
		Game.press(51);
		assertEquals(0, GameLogic.gameState);
		assertEquals(0, GameScreen.scrollY);
	}

	@Test
	public void beatingTheLastEnemyScrollsTheEnding() throws Exception {
		Game.climb();
		Game.climb();
		// Huge stats make the -25 enemy at (0, 0) on floor 3 beatable. The ending then scrolls one
		// step per frame.
		Game.hero().attack = 100000;
		Game.hero().defense = 100000;
		fight(1, 0, Game.LEFT);
		Game.until(8);
		Game.frames(1);
		assertTrue(Game.shown().contains("堕天使倒在了"));
		assertEquals(1, Game.screen.menuScroll);
		Game.press(Game.SELECT);
		assertEquals(15, GameLogic.gameState);
	}
}
