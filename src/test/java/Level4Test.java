import static org.junit.Assert.*;

import org.junit.Test;

public class Level4Test {
	@Test
	public void levelEndsAndTheNextOpensSaved() {
		GameHarness h = GameHarness.continueLevel(4);
		// the NPC at row 28, column 75 tells stages 12..23
		h.playToNextLevel(54, 12, 5);
	}
}
