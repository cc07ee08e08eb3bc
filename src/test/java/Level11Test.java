import static org.junit.Assert.*;

import org.junit.Test;

public class Level11Test {
	@Test
	public void theThreeAltarsBringTheBossWhoseDeathLeadsThroughTheEpilogueAndTitleToTheMenu() {
		final GameHarness h = GameHarness.continueLevel(11);
		h.killBoss(14, new Runnable() {
			public void run() {
				final Player hero = h.screen.player;
				// altar (4,2) by the spawn; right along row 4, down to row 6 past altar (6,66), down to row 23
				h.playUntil(54, new GameHarness.Condition() {
					public boolean holds() {
						return hero.tileRow == 23;
					}
				});
				// The two altars on the way are (4,2) and (6,66).
				assertEquals(2, hero.altarsWoken);
				// left to altar (23,62): with all three awake the boss comes at (23,66)
				h.playUntil(GameHarness.LEFT, new GameHarness.Condition() {
					public boolean holds() {
						// The boss comes in as the last entry in the enemy list.
						return ((Monster) h.screen.enemies.lastElement()).kind == 14;
					}
				});
			}
		});
		assertTrue(h.screen.achievements[3]);
		// stage 68, the fade, then the epilogue (skipped with 5) and the ending title
		h.playUntil(53, new GameHarness.Condition() {
			public boolean holds() {
				return h.screen.mode == 3 && h.screen.subMode == 3;
			}
		});
		h.tapUntil(GameHarness.RIGHT_SOFT, new GameHarness.Condition() {
			public boolean holds() {
				return h.screen.mode == 1;
			}
		});
		// Finishing the last level sets the saved level back to 1.
		assertEquals(1, h.screen.saveLevel);
	}
}
