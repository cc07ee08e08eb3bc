import static org.junit.Assert.*;

import org.junit.Test;

public class Level9Test {
	@Test
	public void levelEndsAndTheNextOpensSaved() {
		GameHarness h = GameHarness.continueLevel(9);
		// the NPC at row 10, column 4 tells stages 51..60
		h.playToNextLevel(GameHarness.LEFT, 51, 10);
	}
}
