/*
 * Sends the hero into a level-2 pit twice. After the first game over, left soft restarts the level
 * with full health of 5 on row 14. After the second, right soft goes back to the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameOverTest {
	@Test
	public void aPitEndsInGameOverWhereLeftSoftRetriesWithFullHealthAndRightSoftGoesToTheMenu() {
		final GameHarness h = GameHarness.continueLevel(2);
		intoThePit(h);
		h.tapUntil(GameHarness.LEFT_SOFT, new GameHarness.Condition() {
			public boolean holds() {
				// worldY above 0 waits for the restarted hero to be placed, not just made.
				return h.screen.mode == 3 && h.screen.subMode == 0 && h.screen.player != null && h.screen.player.worldY > 0;
			}
		});
		assertEquals(5, h.screen.player.health);
		assertEquals(14, h.screen.player.tileRow);
		intoThePit(h);
		h.tapUntil(GameHarness.RIGHT_SOFT, new GameHarness.Condition() {
			public boolean holds() {
				return h.screen.mode == 1;
			}
		});
	}

	/** Right off the ledge down to row 19, then left into the pit at columns 7 and 8. */
	private static void intoThePit(final GameHarness h) {
		final Player hero = h.screen.player;
		h.playUntil(54, new GameHarness.Condition() {
			public boolean holds() {
				return hero.tileRow == 19 && hero.state == 0;
			}
		});
		h.playUntil(52, new GameHarness.Condition() {
			public boolean holds() {
				return hero.state == 15;
			}
		});
		// She still has health when state 15 begins, so the game over waited for below comes from
		// the fall.
		assertTrue(hero.health > 0);
		h.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				// subMode 2 is the game-over state that left soft and right soft answer.
				return h.screen.subMode == 2;
			}
		}, 5000);
	}
}
