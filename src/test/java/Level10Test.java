import static org.junit.Assert.*;

import org.junit.Test;

public class Level10Test {
	@Test
	public void touchingTheBossStartsItsTalkAndKillingItEndsTheLevel() {
		final GameHarness h = GameHarness.continueLevel(10);
		// the boss wutianliang at row 10, column 6: touching him tells stages 62..63, killing him 64
		assertEquals(13, ((Monster) h.screen.enemies.elementAt(0)).kind);
		h.killBoss(13, null);
		// This achievement is set by killing the boss.
		assertTrue(h.screen.achievements[2]);
		// -1 means no stage to reach first; 5 reads on through the closing stages into level 11.
		h.playToNextLevel(53, -1, 11);
	}
}
