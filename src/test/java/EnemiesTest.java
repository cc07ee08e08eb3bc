import static org.junit.Assert.*;

import org.junit.Test;

public class EnemiesTest {
	@Test
	public void meleeBreaksAnUrnHurtsAndKillsAMonsterWhoseAttackHurtsTheHero() {
		final GameHarness h = GameHarness.continueLevel(2);
		final Player2 hero = h.screen.player;
		// the urn at row 14, column 4 holds a talisman
		final Monster urn = (Monster) h.screen.enemies.elementAt(1);
		assertEquals(1, urn.kind);
		final int sprites = h.screen.sprites.size();
		h.kill(urn);
		Sprite talisman = (Sprite) h.screen.sprites.lastElement();
		assertEquals(sprites + 1, h.screen.sprites.size());
		assertEquals(1, talisman.type);
		// the boar at row 14, column 9 fights back
		final Monster boar = (Monster) h.screen.enemies.elementAt(4);
		assertEquals(3, boar.kind);
		h.fight(boar, new GameHarness.Condition() {
			public boolean holds() {
				return boar.health < boar.maxHealth;
			}
		});
		assertTrue("its health bar shows", boar.hurt);
		h.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return hero.health < 5;
			}
		}, 40000);
		h.kill(boar);
		assertEquals(0, boar.health);
	}
}
