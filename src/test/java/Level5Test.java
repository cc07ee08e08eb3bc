import static org.junit.Assert.*;

import org.junit.Test;

public class Level5Test {
	@Test
	public void touchingTheBossStartsItsTalkAndKillingItEndsTheLevel() {
		final GameHarness h = GameHarness.continueLevel(5);
		// the boss hujing at row 20, column 54: touching her tells stages 24..27, killing her 28..34
		assertEquals(12, ((Monster) h.screen.enemies.elementAt(0)).kind);
		h.killBoss(12, null);
		assertTrue(h.screen.achievements[1]);
		// After the kill, 5 reads on through stages 28..34 into level 6.
		h.playToNextLevel(53, -1, 6);
	}
}
