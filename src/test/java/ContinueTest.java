/*
 * Checks that a save of level 2 makes the menu offer its continue item, menu state 1, and that
 * choosing it opens that level in play.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest {
	@Test
	public void aSaveOfLevelTwoOffersContinueWhichOpensLevelTwo() {
		GameHarness h = GameHarness.startToMenu(2);
		assertTrue(h.screen.hasSave);
		assertEquals(2, h.screen.saveLevel);
		// Down, up, then down again steps onto the continue item and back, which only works while
		// a save exists.
		h.menuKey(GameHarness.DOWN, 1);
		h.menuKey(GameHarness.UP, 0);
		h.menuKey(GameHarness.DOWN, 1);
		h.tapUntil(GameHarness.FIRE, new GameHarness.Condition() {
			public boolean holds() {
				// worldY above 0 waits until the hero has been placed on the map, not just
				// created.
				return h.screen.mode == 3 && h.screen.player != null && h.screen.player.worldY > 0;
			}
		});
		assertEquals(2, h.screen.saveLevel);
		assertEquals(80, h.screen.tileMap.mapCols);
		assertEquals(14, h.screen.player.tileRow);
		assertEquals(10, h.screen.enemies.size());
	}
}
