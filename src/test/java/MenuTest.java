/*
 * Drives the main menu of one game started without a save and shared by all the tests. The
 * navigation tests first steer to item 5, then check moves between items, paging through help and
 * about, and wrapping story texts to a 188-pixel box.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
	/**
	 * Set once in start and kept between tests, so each test begins wherever the last one left the
	 * menu.
	 */
	static GameHarness h;

	@BeforeClass
	public static void start() {
		h = GameHarness.startToMenu();
	}

	@Test
	public void upLeftAndDownRightMoveBetweenItemsWithTheSlideAndSkipContinueWithoutASave() {
		// menuKey taps up until state 5, so this reaches it from any item an earlier test left
		// selected.
		h.menuKey(GameHarness.UP, 5);
		// Held by hand instead of through menuKey, so the slide can still be seen running once the
		// state changes.
		h.screen.keyPressed(GameHarness.DOWN);
		h.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return h.screen.menuState == 0;
			}
		}, 5000);
		h.screen.keyReleased(GameHarness.DOWN);
		assertTrue("the new item slides in", h.screen.transitionTimer > 0);
		// Right from 0 goes to 2: with no save, item 1, continue, is skipped.
		h.menuKey(GameHarness.RIGHT, 2);
		h.menuKey(GameHarness.DOWN, 3);
		h.menuKey(GameHarness.RIGHT, 5);
		h.menuKey(GameHarness.LEFT, 3);
		h.menuKey(GameHarness.LEFT, 2);
		h.menuKey(GameHarness.UP, 0);
	}

	@Test
	public void helpShowsIntroLinesPageByPageAndRightSoftGoesBack() {
		h.menuKey(GameHarness.UP, 5);
		h.menuKey(GameHarness.DOWN, 0);
		h.menuKey(GameHarness.DOWN, 2);
		// Fire on item 2 opens help, state 10, at scrollPos 0, and each further Fire moves it on
		// by 8.
		h.menuKey(GameHarness.FIRE, 10);
		assertEquals(0, h.screen.scrollPos);
		pageOn(8);
		pageOn(16);
		// past the last page the menu comes back
		h.menuKey(GameHarness.FIRE, 2);
		assertEquals(0, h.screen.scrollPos);
		h.menuKey(GameHarness.FIRE, 10);
		pageOn(8);
		// Right soft leaves help part way through and still resets scrollPos to 0.
		h.menuKey(GameHarness.RIGHT_SOFT, 2);
		assertEquals(0, h.screen.scrollPos);
	}

	@Test
	public void aboutShowsCreditLinesAndFireReturnsAfterTheOnlyPage() {
		h.menuKey(GameHarness.UP, 5);
		h.menuKey(GameHarness.UP, 3);
		h.menuKey(GameHarness.FIRE, 11);
		assertEquals(0, h.screen.scrollPos);
		h.menuKey(GameHarness.FIRE, 3);
		assertEquals(0, h.screen.scrollPos);
		// Left soft on item 3 opens the same about screen as Fire.
		h.menuKey(GameHarness.LEFT_SOFT, 11);
		h.menuKey(GameHarness.RIGHT_SOFT, 3);
	}

	@Test
	public void storyTextsWrapToTheTextBoxWidthKeepingEveryCharacter() {
		Font font = Font.getFont(0, 0, 8);
		for (int i = 0; i < h.screen.storyTexts.length; i++) {
			// Every line must fit 188 pixels, and the lines joined must give back the text
			// character for character.
			String[] lines = GameScreen.wrapText(h.screen.storyTexts[i], 188, font);
			StringBuffer joined = new StringBuffer();
			for (int j = 0; j < lines.length; j++) {
				assertTrue(font.stringWidth(lines[j]) <= 188);
				joined.append(lines[j]);
			}
			assertEquals(h.screen.storyTexts[i], joined.toString());
		}
		// A newline breaks the line and is itself dropped: "ab\ncd" gives "ab" and "cd".
		assertArrayEquals(new String[] {"ab", "cd"}, GameScreen.wrapText("ab\ncd", 188, font));
	}

	private static void pageOn(final int scrollPos) {
		h.tapUntil(GameHarness.FIRE, new GameHarness.Condition() {
			public boolean holds() {
				return h.screen.scrollPos == scrollPos;
			}
		});
		// Paging must stay inside help or about, not fall back to the menu.
		assertTrue(h.screen.menuState == 10 || h.screen.menuState == 11);
	}
}
