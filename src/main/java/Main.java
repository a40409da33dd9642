/*
 * MIDlet entry point that creates the single GameScreen in its constructor and shows it at once.
 * startApp does nothing and pauseApp forwards to the screen's hideNotify. destroyApp stops any
 * music, marks the screen stopped and tells the platform the MIDlet has finished.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet {
    private GameScreen gameScreen;
    private Display display = Display.getDisplay(this);

    public Main() {
        this.gameScreen = new GameScreen(this);
        this.showScreen(this.gameScreen);
    }

	public void destroyApp(boolean unconditional) {		
		// Music is stopped only when the players array exists.
		if (GameScreen.players != null) {
			GameScreen.stopMusic(GameScreen.currentMusic);
		}
		this.gameScreen.stopped = true;
		this.gameScreen = null;
		this.notifyDestroyed();
	}

    public void pauseApp() {
        this.gameScreen.hideNotify();
    }

	public void startApp() throws MIDletStateChangeException {
	}

    public final void quit() {
        this.destroyApp(true);
    }

    public final void showScreen(Displayable displayable) {
        this.display.setCurrent(displayable);
    }
}
