/*
 * Runs the application lifecycle: the first start shows a new GameScreen, a pause saves the
 * current screen and pauses the game, a later start shows that saved screen again, and destroy
 * stops the music before exiting. The player and volume control are static, so stopMusic can
 * release them without an instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	private boolean started = false;
	static boolean musicOn = true;
	private Displayable pausedDisplayable;
	static Player musicPlayer;
	static VolumeControl volumeControl;

	protected final void startApp() {
		// Later calls come after a pause and reuse the saved screen instead of building another
		// GameScreen.
		if(started) {
			if(pausedDisplayable !=null && pausedDisplayable instanceof GameScreen) {
				Display.getDisplay(this).setCurrent(this.pausedDisplayable);
			}
		}else {
			started = true;
			Display.getDisplay(this).setCurrent(new GameScreen(this));
		}
	}

	public final void pauseApp() {
		this.pausedDisplayable = Display.getDisplay(this).getCurrent();
		if(this.pausedDisplayable != null && this.pausedDisplayable instanceof GameScreen){
			((GameScreen)this.pausedDisplayable).pauseGame();
		}
	}

	public final void destroyApp(boolean unconditional) {
		if(this.pausedDisplayable != null)
		{
			this.pausedDisplayable = null;
		}
		if(volumeControl != null) {
			volumeControl = null;
		}
		stopMusic();
		this.notifyDestroyed();
	}
	public static final void stopMusic()
	  {
	    if (musicPlayer == null) {
	      return;
	    
	    }
	    // If stop, deallocate or close throws, the trace is printed and musicPlayer keeps its
	    // reference.
	    try
	    {
	      volumeControl = null;
	      musicPlayer.stop();
	      musicPlayer.deallocate();
	      musicPlayer.close();
	      musicPlayer = null;
	    } catch (MediaException e) {
	      e.printStackTrace();
	    }
	  }
}
