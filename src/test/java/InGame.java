import org.junit.Before;
import org.junit.BeforeClass;

/** Tests that play: the MIDlet starts once per class, and each test begins a new game. */
public abstract class InGame {
	@BeforeClass
	public static void startGame() throws Exception {
		Game.startNewGame();
	}

	@Before
	public void newGame() {
		Game.restart();
	}
}
