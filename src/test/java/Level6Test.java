import static org.junit.Assert.*;

import org.junit.Test;

public class Level6Test {
	@Test
	public void levelEndsAndTheNextOpensSaved() {
		GameHarness h = GameHarness.continueLevel(6);
		// map 1 again: its NPC tells stages 35..40
		h.playToNextLevel(54, 35, 7);
	}
}
