/*
 * MIDlet entry point that builds the GameScreen only on the first startApp and shows
 * GameScreen.currentDisplayable on every start, so resuming reuses the same game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Heart extends MIDlet {
    public GameScreen gameCanvas = null;
    public Display display = null;

    public Heart() {
        display = Display.getDisplay(this);
    }

    public void startApp() {
        if (gameCanvas == null) {
            gameCanvas = new GameScreen(this, this.display);
        }

        display.setCurrent(GameScreen.currentDisplayable);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
