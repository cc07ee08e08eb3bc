/*
 * Starts a new game with no save, skips the intro text with 5, and checks that level 1 opens with
 * the hero standing on row 17 and exactly one sprite.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void newGameShowsTheIntroTextSkippedWithFiveThenLevelOneWithTheHeroOnItsFloor() {
		final GameHarness h = GameHarness.startToMenu();
		// Fire on the opening item enters mode -1, the intro text, and already sets saveLevel to
		// 1.
		h.tapUntil(GameHarness.FIRE, new GameHarness.Condition() {
			public boolean holds() {
				return h.screen.mode == -1;
			}
		});
		assertEquals(1, h.screen.saveLevel);
		// One tap of 5, held until the mode leaves -1, skips the whole text.
		h.tap(53, new GameHarness.Condition() {
			public boolean holds() {
				return h.screen.mode != -1;
			}
		});
		h.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return h.screen.mode == 3 && h.screen.player != null && h.screen.player.worldY > 0;
			}
		}, 10000);
		assertEquals(0, h.screen.player.state);
		// feet in the floor's row 17, standing there
		assertEquals(17, h.screen.player.tileRow);
		// 17 * 16 + 8 = 280.
		assertEquals(17 * 16 + 8, h.screen.player.worldY);
		assertEquals(1, h.screen.sprites.size());
	}
}
