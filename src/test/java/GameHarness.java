import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts GameMidlet in MicroEmulator in-process and plays it through GameScreen's key handlers. */
public class GameHarness {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public interface Condition {
		boolean holds();
	}

	public GameMidlet midlet;
	public GameScreen screen;

	/** Starts the game as the phone does and waits for the main menu. */
	public static GameHarness startToMenu() {
		return startToMenu(0);
	}

	/** Starts the game with a save of the given level (none for 0) in "lz5" and waits for the main menu. */
	public static GameHarness startToMenu(int savedLevel) {
		final GameHarness h = new GameHarness();
		Thread t = new Thread() {
			public void run() {
				Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
			}
		};
		t.setDaemon(true);
		t.start();
		// the MIDlet's own thread makes its Display: it is only read from here, never made
		h.waitFor(new Condition() {
			public boolean holds() {
				MIDlet m = MIDletBridge.getCurrentMIDlet();
				return m instanceof GameMidlet && MIDletBridge.getMIDletAccess(m).getDisplayAccess() != null
						&& MIDletBridge.getMIDletAccess(m).getDisplayAccess().getCurrent() instanceof GameScreen;
			}
		}, 20000);
		h.midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
		h.screen = (GameScreen) MIDletBridge.getMIDletAccess(h.midlet).getDisplayAccess().getCurrent();
		if (savedLevel > 0) {
			// written during the splash, before the game reads the record
			try {
				RecordStore rs = RecordStore.openRecordStore("lz5", true);
				byte[] record = new byte[21];
				record[0] = (byte) savedLevel;
				rs.addRecord(record, 0, record.length);
				rs.closeRecordStore();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		h.waitFor(new Condition() {
			public boolean holds() {
				return h.screen.mode == 1 && h.screen.transitionTimer == 0;
			}
		}, 20000);
		return h;
	}

	/** Continues the saved level from the menu and waits until it is in play. */
	public static GameHarness continueLevel(int level) {
		final GameHarness h = startToMenu(level);
		h.menuKey(DOWN, 1);
		h.tapUntil(FIRE, new Condition() {
			public boolean holds() {
				return h.screen.mode == 3 && h.screen.player != null;
			}
		});
		return h;
	}

	/** Waits until the condition holds or the time is up; tells which. */
	public boolean waitUpTo(Condition c, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!c.holds() && System.currentTimeMillis() < end) {
			sleep(5);
		}
		return c.holds();
	}

	/** Waits until the condition holds, failing the test after the time limit. */
	public void waitFor(Condition c, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(screen == null ? "timed out waiting for the game" : "timed out waiting for the game: mode " + screen.mode + ", menuState " + screen.menuState
						+ ", subMode " + screen.subMode + ", keyState " + screen.keyState
						+ (screen.player == null ? "" : ", hero state " + screen.player.state + " at row " + screen.player.tileRow + ", column " + screen.player.tileCol));
			}
			sleep(5);
		}
	}

	/** Holds a key down until the condition holds, pressing it again whenever the game has taken it. */
	public void holdUntil(int key, Condition c) {
		screen.keyReleased(key);
		int before = screen.keyState;
		screen.keyPressed(key);
		int bit = screen.keyState & ~before;
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!c.holds()) {
				if (System.currentTimeMillis() > end) {
					waitFor(c, 0);
				}
				if ((screen.keyState & bit) == 0) {
					screen.keyPressed(key);
				}
				sleep(5);
			}
		} finally {
			screen.keyReleased(key);
		}
	}

	/** Holds a key in play until the condition holds, reading each story text that comes up on the way. */
	public void playUntil(int key, final Condition c) {
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				waitFor(c, 0);
			}
			if (screen.subMode == 4) {
				readText();
				continue;
			}
			// a key the game has taken (as a fall takes a turn) is pressed again
			final int before = screen.keyState;
			screen.keyPressed(key);
			final int held = screen.keyState & ~before;
			try {
				waitFor(new Condition() {
					public boolean holds() {
						return c.holds() || screen.subMode == 4 || (screen.keyState & held) == 0;
					}
				}, Math.max(0, end - System.currentTimeMillis()));
			} finally {
				screen.keyReleased(key);
			}
		}
	}

	/** Walks up to the monster and swings at it with 5 until the condition holds. */
	public void fight(final Monster m, final Condition c) {
		final Player2 hero = screen.player;
		long end = System.currentTimeMillis() + 30000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				waitFor(c, 0);
			}
			if (screen.subMode == 4) {
				readText();
				continue;
			}
			int dx = m.pixelX - hero.worldX;
			int key = dx > 0 ? RIGHT : LEFT;
			if (Math.abs(dx) > 44 || (dx > 0) != (hero.facing == 0)) {
				// turn, then walk up to it
				screen.keyPressed(key);
				waitUpTo(new Condition() {
					public boolean holds() {
						int d = m.pixelX - hero.worldX;
						return Math.abs(d) <= 44 && (d > 0) == (hero.facing == 0) || screen.subMode == 4 || c.holds();
					}
				}, 3000);
				screen.keyReleased(key);
			} else if (hero.state == 0 || hero.state == 1 || hero.state == 2) {
				screen.keyPressed(53);
				waitUpTo(new Condition() {
					public boolean holds() {
						return hero.state == 12 || hero.state == 13 || screen.subMode == 4 || c.holds();
					}
				}, 3000);
				screen.keyReleased(53);
			}
			sleep(5);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Pages through the story text on screen with 5 until it is gone. */
	public void readText() {
		tapUntil(53, new Condition() {
			public boolean holds() {
				return screen.subMode != 4;
			}
		});
	}

	/** Taps a key, each tap held until the game has taken it, until the condition holds. */
	public void tapUntil(final int key, final Condition c) {
		long end = System.currentTimeMillis() + 8000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				waitFor(c, 0);
			}
			final int before = screen.keyState;
			screen.keyPressed(key);
			final int held = screen.keyState & ~before;
			try {
				waitFor(new Condition() {
					public boolean holds() {
						return (screen.keyState & held) == 0 || c.holds();
					}
				}, 3000);
			} finally {
				screen.keyReleased(key);
			}
		}
	}

	/** Presses a menu key, waits for the menu state it leads to and for the slide to end. */
	public void menuKey(int key, final int menuState) {
		tapUntil(key, new Condition() {
			public boolean holds() {
				return screen.menuState == menuState;
			}
		});
		waitFor(new Condition() {
			public boolean holds() {
				return screen.transitionTimer == 0;
			}
		}, 5000);
	}
}
