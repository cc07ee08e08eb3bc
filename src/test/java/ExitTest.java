/*
 * Picks the exit item with no save, then checks the game loop stops, the MIDlet stops being
 * current and a save exists.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitEndsTheLoopSavesTheRecordAndDestroysTheMidlet() {
		final GameHarness h = GameHarness.startToMenu();
		assertFalse(h.screen.hasSave);
		// Up from the opening item reaches item 5, the exit.
		h.menuKey(GameHarness.UP, 5);
		h.tapUntil(GameHarness.FIRE, new GameHarness.Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != h.midlet;
			}
		});
		assertFalse(h.screen.running);
		// saveRecord wrote record 1 of "lz5" on the way out
		assertTrue(h.screen.hasSave);
	}
}
