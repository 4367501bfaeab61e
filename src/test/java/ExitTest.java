/*
 * Starts the MIDlet, selects the title's fourth entry, then checks that the MIDlet instance is
 * gone and no longer current.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void theTitlesLastEntryEndsTheMidlet() throws Exception {
		Game.start();
		Game.until(15);
		for (int i = 0; i < 3; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.SELECT);
		assertNull(ZhengCheng.instance);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof ZhengCheng);
	}
}
