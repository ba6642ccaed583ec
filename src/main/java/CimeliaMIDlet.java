/*
 * Forwards the MIDlet lifecycle to one GameCanvas created in the constructor: start resumes it,
 * pause pauses it, and destroy tears it down before notifyDestroyed. Both objects are exposed
 * through static fields.
 */
import javax.microedition.midlet.MIDlet;

public class CimeliaMIDlet extends MIDlet {

    public static CimeliaMIDlet instance;
    public static GameCanvas game;

    public CimeliaMIDlet() {
        instance = this;
        game = new GameCanvas();
    }

    protected final void startApp() {
        game.resume();
    }

    protected final void pauseApp() {
		game.pause();
    }

    protected final void destroyApp(boolean unconditional) {
		game.destroy();
        notifyDestroyed();
    }
}
