import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.microemu.app.Headless;

/**
 * Starts ZhengCheng in MicroEmulator's headless device (record stores in memory), stops its paint
 * loop and then steps the game frame by frame and key by key, as the platform would.
 */
final class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final int SELECT = 53;

	static GameScreen screen;
	static GameLogic logic;
	static Image frame;
	private static Graphics graphics;

	/** Starts the MIDlet and waits until its loop has ended and the repaints it asked for are done. */
	static void start() throws Exception {
		Headless.main(new String[] {"--appclassloader", "system", "ZhengCheng"});
		screen = ZhengCheng.instance.screen;
		GameScreen.running = false;
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement call : thread.getValue()) {
				if (call.getClassName().equals("GameScreen") && call.getMethodName().equals("run")) {
					thread.getKey().join();
				}
			}
		}
		final CountDownLatch painted = new CountDownLatch(1);
		Display.getDisplay(ZhengCheng.instance).callSerially(painted::countDown);
		painted.await();
		Field controller = GameScreen.class.getDeclaredField("controller");
		controller.setAccessible(true);
		logic = (GameLogic) controller.get(screen);
		frame = Image.createImage(128, 128);
		graphics = frame.getGraphics();
	}

	/** Starts the MIDlet, lets the logos pass and starts a new game from the title. */
	static void startNewGame() throws Exception {
		start();
		until(15);
		press(SELECT);
		press(SELECT);
		settle();
	}

	/** A new game as select on the game-over screen starts it, once the floor message is gone. */
	static void restart() {
		GameScreen.heldKey = 0;
		screen.menuIndex = 0;
		logic.restartGame();
		settle();
	}

	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			screen.paint(graphics);
		}
	}

	/** Steps frames while the condition holds, failing if it never ends. */
	static void framesWhile(BooleanSupplier condition) {
		for (int i = 0; condition.getAsBoolean(); i++) {
			Assert.assertTrue("still waiting in state " + GameLogic.gameState, i < 20000);
			frames(1);
		}
	}

	static void until(int state) {
		framesWhile(() -> GameLogic.gameState != state);
	}

	/** Frames until the map shows with no step or message pending. */
	static void settle() {
		framesWhile(() -> GameLogic.gameState != 0 || GameLogic.moveDir != 0 || logic.mapChanged);
	}

	static void press(int key) {
		screen.keyPressed(key);
		screen.keyReleased(key);
	}

	/** Holds a key for one frame, then lets the step it started finish. */
	static void step(int key) {
		screen.keyPressed(key);
		frames(1);
		screen.keyReleased(key);
		while (GameLogic.gameState == 0 && GameLogic.moveDir != 0) {
			frames(1);
		}
	}

	static void placeHero(int x, int y) {
		hero().tileX = (byte) x;
		hero().tileY = (byte) y;
		logic.updateHeroMovement();
	}

	/** Takes the stairs up from floor 1 or floor 2 of map.cbm. */
	static void climb() {
		if (logic.mapIndex == 0) {
			placeHero(9, 0);
			step(RIGHT);
		} else {
			placeHero(10, 9);
			step(DOWN);
		}
		settle();
	}

	/** Steps from (x, y) with the key and waits for the map again, as when taking an item. */
	static void take(int x, int y, int key) {
		placeHero(x, y);
		step(key);
		settle();
	}

	static Player hero() {
		return logic.player;
	}

	static byte[][] grid() {
		return logic.maps[logic.mapIndex].grid;
	}

	/** The texts the last frame drew, each between bars. */
	static String shown() throws Exception {
		Field pending = GameScreen.class.getDeclaredField("textPending");
		Field field = GameScreen.class.getDeclaredField("textLines");
		pending.setAccessible(true);
		field.setAccessible(true);
		StringBuilder texts = new StringBuilder("|");
		String[] lines = (String[]) field.get(screen);
		for (int i = 0; pending.getBoolean(screen) && i < lines.length; i++) {
			texts.append(lines[i]).append('|');
		}
		return texts.toString();
	}

	static int colour(int x, int y) {
		int[] pixel = new int[1];
		frame.getRGB(pixel, 0, 1, x, y, 1, 1);
		return pixel[0] & 0xffffff;
	}
}
