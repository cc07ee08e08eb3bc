/*
 * Plays the story from the menu: a new game, a walk to the first NPC, taps through stages one to
 * six, then the wait for mode -20 and for level 2 to load with its save and 80-column map, before
 * level 2 is played into level 3.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StoryTest {
	@Test
	public void theNpcsTellTheirStagesAndEndLevelsOneAndTwoWhichFadeSaveAndOpenTheNext() throws Exception {
		final GameHarness h = GameHarness.startToMenu();
		// Fire is tapped until mode reaches -1, and the left soft key then moves the screen out of
		// that mode.
		h.tapUntil(GameHarness.FIRE, new GameHarness.Condition() {
			public boolean holds() {
				return h.screen.mode == -1;
			}
		});
		h.tap(GameHarness.LEFT_SOFT, new GameHarness.Condition() {
			public boolean holds() {
				return h.screen.mode != -1;
			}
		});
		h.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return h.screen.mode == 3 && h.screen.player != null;
			}
		}, 10000);
		// level 1: the NPC at row 17, column 21 speaks once she comes within 4 columns
		h.holdUntil(54, new GameHarness.Condition() {
			public boolean holds() {
				return h.screen.subMode == 4;
			}
		});
		assertEquals(0, h.screen.stageIndex);
		assertTrue(h.screen.player.tileCol >= 17);
		// Key 53 is tapped for each stage until stageIndex reaches the next value, from 1 up to 6.
		for (int stage = 1; stage <= 6; stage++) {
			final int next = stage;
			h.tapUntil(53, new GameHarness.Condition() {
				public boolean holds() {
					return h.screen.stageIndex == next;
				}
			});
		}
		h.readText();
		h.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return h.screen.mode == -20;
			}
		}, 5000);
		h.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return h.screen.mode == 3 && h.screen.saveLevel == 2 && h.screen.player != null;
			}
		}, 10000);
		assertEquals(2, GameHarness.savedLevel());
		assertEquals(80, h.screen.tileMap.mapCols);
		// level 2: the NPC at row 19, column 77, past the boars and the crows, tells stages 7..10; then level 3 opens
		h.playToNextLevel(54, 7, 3);
		assertEquals(70, h.screen.tileMap.mapCols);
	}
}
