import static org.junit.Assert.*;

import org.junit.Test;

/** The hero's climbing moves where the maps have them, played with the keys; a class each, as the emulator runs one
 * game a JVM. */
public class ClimbingTest {
	public static class LedgeTest {
		@Test
		public void aJumpUnderTheLedgeCornerGrabsItAndSheClimbsOntoThePlatform() {
			final GameHarness h = GameHarness.continueLevel(1);
			final Player hero = h.screen.player;
			// right along row 17 to column 8, below the corner of the platform in row 14
			h.walkTo(54, 8);
			h.playUntil(50, state(hero, 9));
			h.waitFor(state(hero, 0), 3000);
			// 14 * 16 + 8 is 232: standing on row 14, at the middle of a 16-pixel cell.
			assertEquals(14 * 16 + 8, hero.worldY);
			assertEquals(9, hero.tileCol);
		}
	}

	public static class RopeTest {
		@Test
		public void sheJumpsToTheRopeClimbsToItsTopAndJumpsOffOntoTheLedgeBeyond() {
			final GameHarness h = GameHarness.continueLevel(2);
			final Player hero = h.screen.player;
			// down to row 19 and right to column 43, below the rope that hangs from row 12 to row 16
			h.walkTo(54, 43);
			assertEquals(19, hero.tileRow);
			h.playUntil(50, state(hero, 22));
			// up with 2 until its top stops her
			h.playUntil(50, new GameHarness.Condition() {
				public boolean holds() {
					// 12 * 16 + 44 is 236: the height at which the rope's top stops her climb.
					return hero.state == 21 && hero.worldY == 12 * 16 + 44;
				}
			});
			h.waitFor(state(hero, 22), 3000);
			// 6 jumps off to the right, onto the ledge in row 14 that starts in column 45
			h.playUntil(54, state(hero, 0));
			assertEquals(14 * 16 + 8, hero.worldY);
			assertEquals(45, hero.tileCol);
		}
	}

	public static class StairsTest {
		@Test
		public void sheWalksUpTheStairsToRow25AndBackDown() {
			final GameHarness h = GameHarness.continueLevel(4);
			final Player hero = h.screen.player;
			// right from the spawn onto the stairs at column 58, up them and off at their top
			h.playUntil(54, state(hero, 24));
			h.playUntil(54, new GameHarness.Condition() {
				public boolean holds() {
					return hero.state == 19 && hero.tileRow == 25;
				}
			});
			// she walks on until another key stops her
			h.playUntil(GameHarness.LEFT, state(hero, 0));
			assertEquals(25 * 16 + 8, hero.worldY);
			assertEquals(62, hero.tileCol);
			// left: down the same stairs by herself, off at their foot onto row 28, stopped by 6
			h.playUntil(GameHarness.LEFT, state(hero, 24));
			h.waitFor(state(hero, 19), 3000);
			h.playUntil(54, state(hero, 0));
			assertEquals(28 * 16 + 8, hero.worldY);
			// The stairs start at column 58, so she must have left them.
			assertTrue(hero.tileCol <= 57);
		}
	}

	public static class MonkeyBarsTest {
		@Test
		public void sheSwingsAlongTheMonkeyBarsOverTheGapBothWays() {
			final GameHarness h = GameHarness.continueLevel(7);
			final Player hero = h.screen.player;
			// up the tower to row 12, left to the edge of the gap under the bars in row 9, columns 33..37
			h.walkTo(54, 44);
			h.jumpTo(12);
			h.walkTo(GameHarness.LEFT, 38);
			// 1 jumps up to the left, onto the bars; 4 swings her along them; past the last one she drops
			h.crossBars(49, GameHarness.LEFT);
			h.waitFor(state(hero, 0), 3000);
			assertEquals(12 * 16 + 8, hero.worldY);
			assertEquals(32, hero.tileCol);
			// the gap's cells in view (33..36 here, 34..37 beyond) are drawn black: no floor where the flags have none
			assertGapDrawnBlack(h.screen.tileMap);
			// and back with 3 and 6, onto the floor that starts in column 38
			h.crossBars(51, 54);
			h.waitFor(state(hero, 0), 3000);
			assertEquals(12 * 16 + 8, hero.worldY);
			assertEquals(38, hero.tileCol);
			assertGapDrawnBlack(h.screen.tileMap);
		}
	}

	/** The cells of the gap under the monkey bars (row 13, columns 33..37) that the scroll buffer holds are black. */
	static void assertGapDrawnBlack(ScrollMap map) {
		// Row 13 must not lie above the buffer's top row, or the sampled pixels would belong to
		// another row.
		assertTrue(map.tileRow <= 13);
		int[] pixel = new int[1];
		// Only columns 33..37 that the buffer holds are checked, from max(33, tileCol) up to
		// tileCol + bufferCols - 1.
		for (int col = Math.max(33, map.tileCol); col <= 37 && col < map.tileCol + map.bufferCols; col++) {
			// Sample the middle pixel of the cell, since the buffer wraps: column and row are
			// taken modulo its size in cells. Masking off alpha lets any opaque or clear black
			// pass.
			map.buffer.getRGB(pixel, 0, 1, col % map.bufferCols * 16 + 8, 13 % map.bufferRows * 16 + 8, 1, 1);
			assertEquals(0, pixel[0] & 0xFFFFFF);
		}
	}

	/**
	 * True once the hero's state equals the given number.
	 */
	static GameHarness.Condition state(final Player hero, final int state) {
		return new GameHarness.Condition() {
			public boolean holds() {
				return hero.state == state;
			}
		};
	}
}
