import static org.junit.Assert.*;

import org.junit.Test;

public class Level7Test {
	@Test
	public void theFiveHerbsUpTheTowerEndTheLevel() {
		final GameHarness h = GameHarness.continueLevel(7);
		final Player2 hero = h.screen.player;
		// herb 1 at (25,43) on the way to the tower at columns 44..48
		walkTo(h, 54, 44);
		assertEquals(1, hero.comboCount);
		jumpTo(h, 12);
		walkTo(h, GameHarness.LEFT, 30);
		assertEquals(2, hero.comboCount);
		walkTo(h, 54, 44);
		jumpTo(h, 4);
		walkTo(h, GameHarness.LEFT, 28);
		assertEquals(3, hero.comboCount);
		walkTo(h, 54, 44);
		jumpTo(h, 3);
		// herb 4 at (3,51) on row 3, herb 5 at (1,67) reached from row 3 below it: stage 41
		h.playToNextLevel(54, 41, 8);
	}

	private static void walkTo(final GameHarness h, int key, final int col) {
		h.playUntil(key, new GameHarness.Condition() {
			public boolean holds() {
				return h.screen.player.tileCol == col;
			}
		});
	}

	/** Jumps up with 2 from floor to floor until she lands on the row. */
	private static void jumpTo(final GameHarness h, final int row) {
		h.playUntil(50, new GameHarness.Condition() {
			public boolean holds() {
				return h.screen.player.tileRow == row && h.screen.player.state == 8;
			}
		});
	}
}
