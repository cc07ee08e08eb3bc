import static org.junit.Assert.*;

import org.junit.Test;

public class Level7Test {
	@Test
	public void theFiveHerbsUpTheTowerEndTheLevel() {
		final GameHarness h = GameHarness.continueLevel(7);
		final Player hero = h.screen.player;
		// herb 1 at (25,43) on the way to the tower at columns 44..48
		h.walkTo(54, 44);
		assertEquals(1, hero.herbCount);
		h.jumpTo(12);
		// herb 2 at (12,30), past the gap under the monkey bars in columns 33..37: there and back
		h.walkTo(GameHarness.LEFT, 38);
		// 49 is the 1 key, jumping up-left onto the bars; 51, the 3 key, is used below to go back.
		h.crossBars(49, GameHarness.LEFT);
		h.walkTo(GameHarness.LEFT, 30);
		assertEquals(2, hero.herbCount);
		h.walkTo(54, 32);
		h.crossBars(51, 54);
		h.walkTo(54, 44);
		h.jumpTo(4);
		h.walkTo(GameHarness.LEFT, 28);
		assertEquals(3, hero.herbCount);
		h.walkTo(54, 44);
		h.jumpTo(3);
		// herb 4 at (3,51) on row 3, herb 5 at (1,67) reached from row 3 below it: stage 41
		h.playToNextLevel(54, 41, 8);
	}
}
