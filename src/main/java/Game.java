/*
 * Builds the single GameCanvas on the first startApp and shows it on every call, so a later
 * startApp reuses the same canvas and its game state. Phone.restart clears the canvas field first
 * to force a fresh one.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: one GameCanvas, which runs the whole game.
 */
public class Game extends MIDlet {

    public GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
