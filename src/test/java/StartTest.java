/*
 * Runs the splash screens to the menu and checks that a first start offers no continue but still
 * writes a 21-byte record.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashScreensLeadToTheMenuWithNoContinueOnFirstStart() throws Exception {
		GameHarness h = GameHarness.startToMenu();
		assertEquals(1, h.screen.mode);
		assertEquals(0, h.screen.menuState);
		assertFalse(h.screen.hasSave);
		// Opening with false fails if the store is absent, so the first start must have created
		// it.
		RecordStore rs = RecordStore.openRecordStore("lz5", false);
		assertEquals(21, rs.getRecord(1).length);
		rs.closeRecordStore();
	}
}
