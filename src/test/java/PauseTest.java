/*
 * Checks that right soft pauses and resumes play, that the emulator pausing the MIDlet also sets
 * subMode 1, and that left soft in the pause returns to the menu without a hero.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
	@Test
	public void rightSoftPausesAndResumesThePhonePausesTooAndLeftSoftInThePauseGoesToTheMenu() {
		final GameHarness h = GameHarness.continueLevel(2);
		h.tapUntil(GameHarness.RIGHT_SOFT, new GameHarness.Condition() {
			public boolean holds() {
				return h.screen.subMode == 1;
			}
		});
		h.tapUntil(GameHarness.RIGHT_SOFT, new GameHarness.Condition() {
			public boolean holds() {
				return h.screen.subMode == 0;
			}
		});
		// the phone pausing the MIDlet pauses the game too
		MIDletBridge.getMIDletAccess(h.midlet).pauseApp();
		// Checked with no wait: the pause is already set when pauseApp returns.
		assertEquals(1, h.screen.subMode);
		h.tapUntil(GameHarness.LEFT_SOFT, new GameHarness.Condition() {
			public boolean holds() {
				return h.screen.mode == 1;
			}
		});
		assertNull(h.screen.player);
		// Going back to the menu also clears the pause.
		assertEquals(0, h.screen.subMode);
	}
}
