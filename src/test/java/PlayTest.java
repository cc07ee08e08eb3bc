import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest {
	@Test
	public void theHeroStopsAtAWallFallsOffAnEdgeWalksRunsJumpsCrouchesAndRidesAPlatform() throws Exception {
		final GameHarness h = GameHarness.continueLevel(2);
		final Player hero = h.screen.player;
		// left from the spawn (row 14, column 6): the wall in column 3 stops her in column 4
		h.playUntil(GameHarness.LEFT, new GameHarness.Condition() {
			public boolean holds() {
				return hero.state == 2 && hero.tileCol == 4;
			}
		});
		assertEquals(1, hero.facing);
		// Holding left a full second against the wall must leave her in column 4.
		h.screen.keyPressed(GameHarness.LEFT);
		Thread.sleep(1000);
		h.screen.keyReleased(GameHarness.LEFT);
		assertEquals(4, hero.tileCol);
		// right: she walks, then runs with the camera following, falls off the end of the ledge and lands on row 19
		final int cameraX = h.screen.cameraX;
		h.playUntil(54, new GameHarness.Condition() {
			public boolean holds() {
				// State 7 is taken as running.
				return hero.state == 7;
			}
		});
		assertTrue(h.screen.cameraX > cameraX);
		h.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return hero.state == 0 && hero.tileRow == 19;
			}
		}, 5000);
		// 19 × 16 + 8 = 312 px, standing on row 19.
		assertEquals(19 * 16 + 8, hero.worldY);
		// jump with 2: up, then down onto the same floor
		h.playUntil(50, new GameHarness.Condition() {
			public boolean holds() {
				// She is above 296 px, a full row over the floor, so the jump is real.
				return hero.state == 6 && hero.worldY < 19 * 16 + 8 - 16;
			}
		});
		h.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return hero.state == 0;
			}
		}, 5000);
		assertEquals(19 * 16 + 8, hero.worldY);
		// crouch with 8, up again with 2
		h.playUntil(56, new GameHarness.Condition() {
			public boolean holds() {
				return hero.state == 4;
			}
		});
		h.playUntil(50, new GameHarness.Condition() {
			public boolean holds() {
				return hero.state == 0;
			}
		});
		// the platform swinging over column 16 catches her jump and carries her along
		h.playUntil(54, new GameHarness.Condition() {
			public boolean holds() {
				return hero.tileCol == 16;
			}
		});
		h.playUntil(50, new GameHarness.Condition() {
			public boolean holds() {
				return hero.onPlatform;
			}
		});
		final int x = hero.worldX;
		h.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				// She moved at least one 16 px column while still on the platform.
				return Math.abs(hero.worldX - x) >= 16 && hero.onPlatform;
			}
		}, 5000);
		// 16 × 16 + 8 = 264 px, riding at row 16.
		assertEquals(16 * 16 + 8, hero.worldY);
	}
}
