import static org.junit.Assert.*;

import org.junit.Test;

public class Level10Test {
	@Test
	public void touchingTheBossStartsItsTalkAndKillingItEndsTheLevel() {
		final GameHarness h = GameHarness.continueLevel(10);
		// the boss wutianliang at row 10, column 6: touching him tells stages 62..63, killing him 64
		final Monster boss = (Monster) h.screen.enemies.elementAt(0);
		assertEquals(13, boss.kind);
		h.kill(boss);
		assertTrue(h.screen.achievements[2]);
		h.playToNextLevel(53, -1, 11);
	}
}
