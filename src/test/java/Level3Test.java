import static org.junit.Assert.*;

import org.junit.Test;

public class Level3Test {
	@Test
	public void levelEndsAndTheNextOpensSaved() {
		GameHarness h = GameHarness.continueLevel(3);
		// stage 11 at the start, then out by the left edge
		assertEquals(11, h.screen.stageIndex);
		// -1 means no stage to wait for, so LEFT is held to the level's end.
		h.playToNextLevel(GameHarness.LEFT, -1, 4);
	}
}
