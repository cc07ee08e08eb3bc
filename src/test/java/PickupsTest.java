import static org.junit.Assert.*;

import org.junit.Test;

public class PickupsTest {
	@Test
	public void aTalismanAddsAThrowThatStarSelectsAndFiveSpendsOnAHitAndFruitHealsOne() {
		final GameHarness h = GameHarness.continueLevel(2);
		final Player hero = h.screen.player;
		// the boar three columns off starts stage 69 at once
		h.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return h.screen.stageIndex == 69;
			}
		}, 3000);
		h.readText();
		// with no talisman * keeps the sword
		h.tap(42, new GameHarness.Condition() {
			public boolean holds() {
				return false;
			}
		});
		assertEquals(0, hero.attackIndex);
		final Monster urn = (Monster) h.screen.enemies.elementAt(1);
		h.kill(urn);
		// Breaking the urn does not take the talisman.
		assertEquals(0, hero.counters[1]);
		// the talisman lies two rows up, over the urn: walking under it picks it up, the first one with stage 70
		h.playUntil(GameHarness.LEFT, new GameHarness.Condition() {
			public boolean holds() {
				return hero.counters[1] == 1;
			}
		});
		assertEquals(70, h.screen.stageIndex);
		assertEquals(4, h.screen.subMode);
		h.readText();
		assertEquals(0, hero.attackIndex);
		// * now selects attack 1, the throw, since a talisman is held.
		h.tapUntil(42, new GameHarness.Condition() {
			public boolean holds() {
				return hero.attackIndex == 1;
			}
		});
		final Monster boar = (Monster) h.screen.enemies.elementAt(4);
		// The fight goes on until the one throw is spent.
		h.fight(boar, new GameHarness.Condition() {
			public boolean holds() {
				return hero.counters[1] == 0;
			}
		});
		// the throw hit for 6 (a sword swing takes 2), and with none left the sword is back
		h.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return boar.health <= boar.maxHealth - 6;
			}
		}, 3000);
		assertEquals(0, hero.attackIndex);
		// the sword finishes the boar, which would stand in her way
		assertTrue(h.kill(boar));
		// fruit at row 19, column 35
		h.playUntil(54, new GameHarness.Condition() {
			public boolean holds() {
				return hero.tileRow == 19 && hero.tileCol >= 30;
			}
		});
		final int health = hero.health;
		// The fruit's sprite disappears when she picks it up.
		final int fruits = h.screen.sprites.size();
		h.playUntil(54, new GameHarness.Condition() {
			public boolean holds() {
				return h.screen.sprites.size() == fruits - 1;
			}
		});
		assertEquals(health + 1, hero.health);
	}
}
