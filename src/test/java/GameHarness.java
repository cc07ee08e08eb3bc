import static org.junit.Assert.assertEquals;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts GameMidlet in MicroEmulator in-process and plays it through GameScreen's key handlers. */
public class GameHarness {
	/**
	 * Joystick and soft keys go to keyPressed as these negative codes; number keys go in as their
	 * character codes, so 53 is 5, 50 is 2, 54 is 6, 52 is 4 and 42 is *.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * Polled from the test thread while the game runs on its own, so it should only read the
	 * game's state.
	 */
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
		// A daemon thread, so a game still running never keeps the test JVM from exiting.
		Thread t = new Thread() {
			public void run() {
				// With the system class loader, GameMidlet and GameScreen are the test's own
				// classes, which the instanceof checks and casts below depend on.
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
				// 21 bytes, the length the game's own record has (StartTest checks it); only byte
				// 0, the level, is set.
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
				// Mode 1 with the slide finished is the menu ready for keys.
				return h.screen.mode == 1 && h.screen.transitionTimer == 0;
			}
		}, 20000);
		return h;
	}

	/** Continues the saved level from the menu and waits until it is in play. */
	public static GameHarness continueLevel(int level) {
		final GameHarness h = startToMenu(level);
		// Item 1 is only there with a save.
		h.menuKey(DOWN, 1);
		// Only one tap: once the menu is left, a further FIRE press would go on into the level.
		h.tap(FIRE, new Condition() {
			public boolean holds() {
				return h.screen.mode != 1;
			}
		});
		h.waitFor(new Condition() {
			public boolean holds() {
				return h.screen.mode == 3 && h.screen.player != null;
			}
		}, 10000);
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
		if (!waitUpTo(c, millis)) {
			throw new AssertionError(screen == null ? "timed out waiting for the game" : "timed out waiting for the game: mode " + screen.mode + ", menuState " + screen.menuState
					+ ", subMode " + screen.subMode + ", keyState " + screen.keyState
					+ (screen.player == null ? "" : ", hero state " + screen.player.state + " at row " + screen.player.tileRow + ", column " + screen.player.tileCol));
		}
	}

	/** Holds a key down until the condition holds, pressing it again whenever the game has taken it. */
	public void holdUntil(int key, Condition c) {
		hold(key, c, false);
	}

	/** Holds a key in play until the condition holds, reading each story text that comes up on the way. */
	public void playUntil(int key, Condition c) {
		hold(key, c, true);
	}

	/**
	 * bit is the keyState bit this key sets; for a key that sets none it is 0, and the key is then
	 * pressed again on every pass.
	 */
	private void hold(int key, Condition c, boolean readTexts) {
		// Released first, so the press below shows as a change in keyState and its bit can be
		// found.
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
				// In subMode 4 a story text is on screen; the key is let go while the text is
				// read, and its bit, now clear, gets it pressed again below.
				if (readTexts && screen.subMode == 4) {
					screen.keyReleased(key);
					readText();
				}
				// a key the game has taken (as a fall takes a turn) is pressed again
				if ((screen.keyState & bit) == 0) {
					screen.keyPressed(key);
				}
				sleep(5);
			}
		} finally {
			// Released even when an assertion fails, so no key stays held into the next step.
			screen.keyReleased(key);
		}
	}

	/** Brings out (with the way there, if any) and fights the level's monster of the kind until it is gone; as a player
	 * does, retries the level with the left soft key after a game over. */
	public void killBoss(final int kind, Runnable wayThere) {
		while (true) {
			// Run on every try, because a retry puts her back at the level's start.
			if (wayThere != null) {
				wayThere.run();
			}
			Monster boss = null;
			for (int i = 0; i < screen.enemies.size(); i++) {
				if (((Monster) screen.enemies.elementAt(i)).kind == kind) {
					boss = (Monster) screen.enemies.elementAt(i);
				}
			}
			if (kill(boss)) {
				return;
			}
			retryLevel();
		}
	}

	/** After a game over, retries the level with the left soft key, as a player does. */
	public void retryLevel() {
		tapUntil(LEFT_SOFT, new Condition() {
			public boolean holds() {
				// The level is back in play, with no game over (subMode 2) or pause.
				return screen.mode == 3 && screen.subMode == 0 && screen.player != null;
			}
		});
	}

	/** Fights the monster until it is gone or the game is over; tells if it is gone. */
	public boolean kill(final Monster m) {
		fight(m, new Condition() {
			public boolean holds() {
				// subMode 2 is the game over.
				return !screen.enemies.contains(m) || screen.subMode == 2;
			}
		});
		return screen.subMode != 2;
	}

	/** Fights the monster with 5 from just inside the hero's reach, stepping back when it comes closer, until the
	 * condition holds. */
	public void fight(final Monster m, final Condition c) {
		final Player hero = screen.player;
		long end = System.currentTimeMillis() + 90000;
		// Set when backing off was stopped by the floor's end; she then fights from closer, until
		// the monster is more than 60 px off again.
		boolean cornered = false;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				waitFor(c, 0);
			}
			if (screen.subMode == 4) {
				readText();
				continue;
			}
			int dx = m.pixelX - hero.worldX;
			int toward = dx > 0 ? RIGHT : LEFT;
			if (Math.abs(dx) > 60) {
				cornered = false;
				move(toward, m, 46, 60, true, c);
			} else if (Math.abs(dx) < 46 && !cornered) {
				// turns her back, walks off, and turns again below
				cornered = !move(toward == RIGHT ? LEFT : RIGHT, m, 52, 1000, false, c);
			} else if ((dx > 0) != (hero.facing == 0)) {
				// With a range of 0..1000 she only turns to face it.
				move(toward, m, 0, 1000, true, c);
			} else {
				// 5 is held until her state is 12 or 13, a text comes up or the condition holds,
				// for at most 3 s.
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

	/** Holds the key until the monster is from min to max pixels away (on the side she faces); tells if it got there.
	 * Backing off (not facing it), she stops where her floor ends, and has not got there. */
	private boolean move(final int key, final Monster m, final int min, final int max, final boolean facing, final Condition c) {
		final Player hero = screen.player;
		screen.keyPressed(key);
		boolean done = waitUpTo(new Condition() {
			public boolean holds() {
				int d = m.pixelX - hero.worldX;
				return Math.abs(d) >= min && Math.abs(d) <= max && ((d > 0) == (hero.facing == 0) || !facing)
						|| screen.subMode == 4 || c.holds() || !facing && floorEnds(key);
			}
		}, 1000);
		screen.keyReleased(key);
		return done && (facing || !floorEnds(key));
	}

	/** Whether the hero's floor ends at the next column the key walks her to. */
	private boolean floorEnds(int key) {
		// Her tileRow is the floor's row, so an empty tile (0) beside her in that row is where the
		// floor ends.
		return screen.tileMap.getTile(screen.player.tileRow, screen.player.tileCol + (key == RIGHT ? 1 : -1)) == 0;
	}

	/** Walks (or runs) with the key until the hero is in the column. */
	public void walkTo(int key, final int col) {
		playUntil(key, new Condition() {
			public boolean holds() {
				return screen.player.tileCol == col;
			}
		});
	}

	/** Jumps up with 2 from floor to floor until she lands on the row. */
	public void jumpTo(final int row) {
		// Both the row and state 8 are needed, since she passes through rows in mid-jump.
		playUntil(50, new Condition() {
			public boolean holds() {
				return screen.player.tileRow == row && screen.player.state == 8;
			}
		});
	}

	/** Jumps with 1 or 3 to the monkey bars in reach and swings along them with the key until she lands beyond. */
	public void crossBars(int jumpKey, int key) {
		// State 17 is taken as hanging from the bars, and state 8, below, as landed beyond them.
		playUntil(jumpKey, new Condition() {
			public boolean holds() {
				return screen.player.state == 17;
			}
		});
		playUntil(key, new Condition() {
			public boolean holds() {
				return screen.player.state == 8;
			}
		});
	}

	/** Plays with the key, reading the texts on the way, up to the given stage (none for -1); then reads on with 5
	 * until the level ends and the next one opens and is saved. */
	public void playToNextLevel(int key, final int stage, final int next) {
		if (stage >= 0) {
			playUntil(key, new Condition() {
				public boolean holds() {
					return screen.stageIndex == stage;
				}
			});
			// From here 5 is held, paging through the texts instead of walking.
			key = 53;
		}
		playUntil(key, new Condition() {
			public boolean holds() {
				// saveLevel can already be next while mode is -20, so the wait goes past that
				// mode.
				return screen.saveLevel == next && screen.mode != -20;
			}
		});
		waitFor(new Condition() {
			public boolean holds() {
				// The record in "lz5" must hold the new level as well as the screen.
				return screen.mode == 3 && screen.player != null && savedLevel() == next;
			}
		}, 10000);
		assertEquals(next, screen.saveLevel);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The level in record 1 of "lz5". */
	public static int savedLevel() {
		try {
			RecordStore rs = RecordStore.openRecordStore("lz5", false);
			// The level is the first byte, where startToMenu writes it.
			int level = rs.getRecord(1)[0];
			rs.closeRecordStore();
			return level;
		} catch (Exception e) {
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
		// There is an 8 s limit for the whole run of taps; each single tap may wait up to 3 s.
		long end = System.currentTimeMillis() + 8000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				waitFor(c, 0);
			}
			tap(key, c);
		}
	}

	/** Presses the key and lets it go once the game has taken it (or the condition holds). */
	public void tap(int key, final Condition c) {
		final int before = screen.keyState;
		screen.keyPressed(key);
		// These are the bits new with this press; if the key was already down or sets no bit, held
		// is 0 and the wait below ends at once.
		final int held = screen.keyState & ~before;
		try {
			waitFor(new Condition() {
				public boolean holds() {
					// The game clears the key's bit once it has taken the key.
					return (screen.keyState & held) == 0 || c.holds();
				}
			}, 3000);
		} finally {
			screen.keyReleased(key);
		}
	}

	/** Presses a menu key, waits for the menu state it leads to and for the slide to end. */
	public void menuKey(int key, final int menuState) {
		tapUntil(key, new Condition() {
			public boolean holds() {
				return screen.menuState == menuState;
			}
		});
		// Returning only after the slide ends lets the next step start from a settled menu.
		waitFor(new Condition() {
			public boolean holds() {
				return screen.transitionTimer == 0;
			}
		}, 5000);
	}
}
