/*
 * Starts the MIDlet fresh and checks the boot order: the first logo, then the second, both in
 * state 16, then the title in state 15.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
	@Test
	public void showsBothLogosThenTheTitle() throws Exception {
		Game.start();
		assertEquals(16, GameLogic.gameState);
		assertTrue(GameScreen.showingLogo1);
		Game.framesWhile(() -> GameScreen.showingLogo1);
		assertTrue(GameScreen.showingLogo2);
		assertEquals(16, GameLogic.gameState);
		Game.until(15);
		assertFalse(GameScreen.showingLogo2);
	}
}
