import static org.junit.Assert.*;

import org.junit.Test;

public class EnemiesTest {
	@Test
	public void meleeBreaksAnUrnHurtsAndKillsAMonsterWhoseAttackHurtsTheHero() {
		final GameHarness h = GameHarness.continueLevel(2);
		// the boar may win: as a player does, she retries the level after a game over
		while (!breakTheUrnAndFightTheBoar(h)) {
			h.retryLevel();
		}
	}

	/** Tells if she got through it, not cut short by a game over. */
	private static boolean breakTheUrnAndFightTheBoar(final GameHarness h) {
		final Player hero = h.screen.player;
		// the urn at row 14, column 4 holds a talisman
		final Monster urn = (Monster) h.screen.enemies.elementAt(1);
		// The test relies on a fixed level layout: enemy 1 is an urn of kind 1 and enemy 4 a boar
		// of kind 3.
		assertEquals(1, urn.kind);
		// The count before the break shows that breaking the urn appends exactly one sprite, the
		// talisman, at the end.
		final int sprites = h.screen.sprites.size();
		if (!h.kill(urn)) {
			return false;
		}
		Sprite talisman = (Sprite) h.screen.sprites.lastElement();
		assertEquals(sprites + 1, h.screen.sprites.size());
		assertEquals(1, talisman.type);
		// the boar at row 14, column 9 fights back
		final Monster boar = (Monster) h.screen.enemies.elementAt(4);
		assertEquals(3, boar.kind);
		h.fight(boar, new GameHarness.Condition() {
			public boolean holds() {
				return boar.health < boar.maxHealth || h.screen.subMode == 2;
			}
		});
		if (h.screen.subMode == 2) {
			return false;
		}
		assertTrue("its health bar shows", boar.hurt);
		// Full health is 5, as a retry shows, so below 5 means the boar has hit her at least once.
		h.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return hero.health < 5;
			}
		}, 40000);
		if (!h.kill(boar)) {
			return false;
		}
		assertEquals(0, boar.health);
		return true;
	}
}
