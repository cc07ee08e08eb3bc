import static org.junit.Assert.*;

import org.junit.Test;

public class Level8Test {
	@Test
	public void levelEndsAndTheNextOpensSaved() {
		GameHarness h = GameHarness.continueLevel(8);
		// map 1 again: its NPC tells stages 42..50
		h.playToNextLevel(54, 42, 9);
	}
}
