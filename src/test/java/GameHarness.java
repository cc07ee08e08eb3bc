import javax.microedition.midlet.MIDlet;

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
		h.waitFor(new Condition() {
			public boolean holds() {
				return h.screen.mode == 1 && h.screen.transitionTimer == 0;
			}
		}, 20000);
		return h;
	}

	/** Waits until the condition holds, failing the test after the time limit. */
	public void waitFor(Condition c, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(screen == null ? "timed out waiting for the game" : "timed out waiting for the game: mode " + screen.mode + ", menuState " + screen.menuState
						+ ", subMode " + screen.subMode + ", keyState " + screen.keyState);
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Holds a key down until the condition holds, then lets it go. */
	public void holdUntil(int key, Condition c) {
		screen.keyPressed(key);
		try {
			waitFor(c, 8000);
		} finally {
			screen.keyReleased(key);
		}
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
